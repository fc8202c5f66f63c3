/*
 * Builds a recipe from two cached foods and then edits its finished weight. It checks the per-100
 * g values shown, the stored recipe and the server calls. Saving posts the recipe as a food to the
 * server. Saving the edit posts it again and deletes the old server entry by name, while the local
 * food row keeps its id.
 */
package com.example.nutritrack

import com.example.nutritrack.data.local.entities.FoodEntity
import android.os.Looper
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RecipeBuilderTest {
    /** Lets the frame still awaited in paused mode run, or the main thread's Choreographer waits for it in later tests. */
    @After
    fun unpauseFrames() {
        ShadowChoreographer.setPaused(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test
    fun createsARecipeFromCachedFoodsAndEditsIt() {
        val server = FakeServer(mapOf("POST /foods" to json("""{"id": 50, "name": "Gratään", "calories_per_100g": 150, "carbs_per_100g": 0, "protein_per_100g": 0, "fat_per_100g": 0}"""),
            "DELETE /foods" to MockResponse().setResponseCode(204)))
        withDatabase { db ->
            db.foodDao().insert(FoodEntity(id = 1, name = "Kartul", caloriesPer100g = 100.0, carbsPer100g = 20.0, proteinPer100g = 2.0, fatPer100g = 0.0))
            db.foodDao().insert(FoodEntity(id = 2, name = "Juust", caloriesPer100g = 400.0, carbsPer100g = 0.0, proteinPer100g = 25.0, fatPer100g = 33.0))
        }
        // Paused frames stop the popup on this path from requesting a new frame within every idle.
        val ui = launch(server, pausedFrames = true)
        ui.click("Andmebaas")
        idleUntil { ui.hasText("Kartul") }
        ui.click("Lisa")
        idleUntil { ui.hasText("Loo retsept") }
        ui.click("Loo retsept")
        idleUntil { ui.hasText("Uus retsept") && !ui.hasText("Kõik") } // the database screen has left

        ui.type("Retsepti nimi", "Gratään")
        ui.type("Valmis kaal (g)", "400")
        for ((food, grams) in listOf("Kartul" to "200", "Juust" to "100")) {
            ui.click(food)
            idleUntil { ui.hasText("Kogus (g)") }
            ui.type("Kogus (g)", grams)
            // Waits until the typed amount shows in the field before the add button is clicked.
            idleUntil { ui.hasText(grams) }
            ui.click("Lisa")
            idleUntil { ui.hasText("$grams g") }
        }
        // 200 g at 100 kcal plus 100 g at 400 kcal gives 600 kcal in a 400 g dish, so 150 kcal per
        // 100 g. The gram figures come from 29, 40 and 33 g in the whole dish divided by 4: 7.25,
        // 10 and 8.25, rounded to 7, 10 and 8.
        idleUntil { ui.hasText("100 g: 150 kcal | V: 7g | S: 10g | R: 8g") }
        ui.click("Salvesta")

        // The database list shows the same values after "100g:" without a space, which tells it
        // apart from the builder's preview.
        idleUntil { ui.hasText("100g: 150 kcal | V: 7g | S: 10g | R: 8g") && !ui.hasText("Uus retsept") }
        assertTrue(ui.hasText("Retsept"))
        idleUntil { "POST /foods" in server.paths() }
        val recipeFood = withDatabase { it.foodDao().search("Gratään") }.single()
        assertTrue(recipeFood.isRecipe)

        ui.click("Gratään")
        idleUntil { ui.hasText("Muuda") }
        ui.click("Muuda")
        idleUntil { ui.hasText("Muuda retsepti") && ui.hasText("400") && !ui.hasText("Kõik") }
        // The finished-weight field is found by its current text, 400.
        ui.type("400", "300")
        // The same totals over 300 g: 600 / 3 = 200 kcal, and 29, 40 and 33 g divided by 3 round
        // to 10, 13 and 11.
        idleUntil { ui.hasText("100 g: 200 kcal | V: 10g | S: 13g | R: 11g") }
        ui.click("Salvesta")

        idleUntil { ui.hasText("100g: 200 kcal | V: 10g | S: 13g | R: 11g") && !ui.hasText("Muuda retsepti") }
        withDatabase { db ->
            val edited = db.foodDao().search("Gratään").single()
            // The edit updates the existing food row rather than creating a new one.
            assertEquals(recipeFood.id, edited.id)
            assertEquals(300.0, db.recipeDao().getRecipeById(edited.recipeId!!)!!.finishedWeightG, 0.0)
            assertEquals(listOf("Kartul" to 200.0, "Juust" to 100.0),
                db.recipeDao().getIngredientsWithFood(edited.recipeId!!).map { it.foodName to it.amountG })
        }
        // The server's food for the recipe is replaced by the edited one, not left beside it.
        idleUntil { server.paths().count { it == "POST /foods" } == 2 }
        assertEquals(listOf("Gratään"), server.requests.filter { it.method == "DELETE" }.map { it.requestUrl!!.queryParameter("name") })
    }
}
