/*
 * Drives the food database screen end to end against a fake server and the app's real Room file.
 * One test lists a server food and logs 150 g of it. It then checks the stored log, the posted
 * JSON and the server id taken from the reply. The other shows that deleting a food is refused
 * while a recipe uses it. Once the recipe, which has its own food row, is deleted, the food can
 * go.
 */
package com.example.nutritrack

import com.example.nutritrack.data.local.entities.FoodEntity
import com.example.nutritrack.data.local.entities.RecipeEntity
import com.example.nutritrack.data.local.entities.RecipeIngredientEntity
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class FoodDatabaseScreenTest {
    @Test
    fun serverFoodIsListedAndLogged() {
        val server = FakeServer(
            mapOf(
                "GET /foods" to json(
                    """[{"id": 7, "barcode": "4740001", "name": "Kaerahelbed", "calories_per_100g": 370, "carbs_per_100g": 60,
                       "protein_per_100g": 13, "fat_per_100g": 7, "saturated_fat_per_100g": 1.2, "fiber_per_100g": 10}]"""
                ),
                "POST /logs" to json("""{"id": 1}"""),
                "GET /logs/Mari" to json("[]")
            )
        )
        // A cached food whose local id equals the server food's id stays beside it.
        withDatabase { it.foodDao().insert(FoodEntity(id = 7, name = "Kana", caloriesPer100g = 165.0, carbsPer100g = 0.0, proteinPer100g = 31.0, fatPer100g = 3.6)) }
        val ui = launch(server)
        ui.click("Andmebaas")
        idleUntil { ui.hasText("Kaerahelbed") }
        // The server food with id 7 is listed without overwriting the cached local row that has
        // the same id.
        assertEquals("Kana", withDatabase { it.foodDao().getById(7) }?.name)
        ui.click("Kaerahelbed")
        idleUntil { ui.hasText("Grammised") }
        ui.type("Grammised", "150")
        // 150 g at 370 kcal per 100 g gives 370 × 1.5 = 555 kcal.
        idleUntil { ui.hasText("555 kcal") }
        ui.click("Salvesta")

        // With no goals saved, the home screen shows the day's total against 2000 kcal.
        idleUntil { ui.hasText("555 / 2000 kcal") }
        val log = withDatabase { it.mealLogDao().getByUserAndDateOnce("Mari", LocalDate.now().toString()) }.single()
        assertEquals(150.0, log.amountGrams, 0.0)
        // Each value is the per-100 g figure times 1.5, e.g. carbs 60 → 90 and saturated fat 1.2 →
        // 1.8; rounding to one decimal absorbs floating-point error.
        assertEquals(listOf(555.0, 90.0, 19.5, 10.5, 1.8, 15.0),
            listOf(log.calories, log.carbs, log.protein, log.fat, log.saturatedFat, log.fiber).map { Math.round(it * 10) / 10.0 })
        val posted = server.requests.single { it.path == "/logs" && it.method == "POST" }.body.readUtf8()
        assertTrue(posted, "\"saturated_fat\":1.8" in posted && "\"fiber\":15.0" in posted)
        // The stored log takes the id from the POST reply as its serverId.
        assertEquals(1, log.serverId)
    }

    @Test
    fun deleteIsRefusedWhileARecipeUsesTheFood() {
        val server = FakeServer(mapOf("DELETE /foods" to MockResponse().setResponseCode(204)))
        withDatabase { db ->
            db.foodDao().insert(FoodEntity(id = 1, name = "Kana", caloriesPer100g = 165.0, carbsPer100g = 0.0, proteinPer100g = 31.0, fatPer100g = 3.6))
            db.foodDao().insert(FoodEntity(id = 2, name = "Riis", caloriesPer100g = 130.0, carbsPer100g = 28.0, proteinPer100g = 2.7, fatPer100g = 0.3))
            db.recipeDao().insertRecipe(RecipeEntity(id = 1, name = "Supp", finishedWeightG = 1000.0))
            db.recipeDao().insertIngredient(RecipeIngredientEntity(recipeId = 1, foodId = 1, amountG = 300.0))
            db.foodDao().insert(FoodEntity(id = 3, name = "Supp", caloriesPer100g = 50.0, carbsPer100g = 0.0,
                proteinPer100g = 9.3, fatPer100g = 1.1, isRecipe = true, recipeId = 1))
        }
        val ui = launch(server)
        ui.click("Andmebaas")
        idleUntil { ui.hasText("Kõik") }
        // type finds a field by its current text, so the first search matches the placeholder and
        // each later one matches the name typed before.
        var query = "Otsi toitu..."
        fun delete(name: String) {
            // The search leaves this food alone in the list; its row's delete action then asks first.
            ui.type(query, name)
            query = name
            // Two matches mean the field's text plus exactly one list row, so the row's delete
            // action is unambiguous.
            idleUntil { ui.allTexts().count { it == name } == 2 }
            ui.click("Kustuta")
            idleUntil { ui.hasText("Kustuta toit") }
            // This click hits the dialog's confirm button, which comes later in the node list than
            // the row action with the same label.
            ui.click("Kustuta")
        }

        delete("Kana")
        idleUntil { ui.hasText("Ei saa kustutada") }
        assertTrue(ui.hasText("Toitu ei saa kustutada — seda kasutatakse retseptis: Supp"))
        ui.click("OK")
        // The refused food is still in the local database.
        assertNotNull(withDatabase { it.foodDao().getById(1) })

        delete("Riis")
        idleUntil { withDatabase { it.foodDao().getById(2) } == null }
        // paths() keeps the query string, unlike the route keys, so this checks that the delete
        // carried the food's name.
        idleUntil { "DELETE /foods?name=Riis" in server.paths() }

        // A recipe goes with its ingredients and its food row; then its food may go.
        delete("Supp")
        idleUntil { withDatabase { it.foodDao().getById(3) } == null }
        withDatabase { db ->
            assertNull(db.recipeDao().getRecipeById(1))
            assertTrue(db.recipeDao().getRecipeNamesUsingFood(1).isEmpty())
        }
        delete("Kana")
        idleUntil { withDatabase { it.foodDao().getById(1) } == null }
    }
}
