/*
 * Checks the home screen's daily totals per user and its start-up sync. The first test reads one
 * cached 740 kcal log for the first user and sees a zero total after switching user. The second
 * posts a log that has no server id once at start. It also shows an offline notice with the saved
 * URL when the refresh fails, and clears it after a new URL is saved.
 */
package com.example.nutritrack

import com.example.nutritrack.data.local.entities.MealLogEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val today = LocalDate.now().toString()
    private fun mealLog(serverId: Int) = MealLogEntity(user = "Mari", date = today, foodName = "Kaerahelbed",
        amountGrams = 200.0, calories = 740.0, carbs = 120.0, protein = 26.0, fat = 14.0, serverId = serverId)

    @Test
    fun showsTheSelectedUsersTotalsAgainstGoalsAndSwitchesUser() {
        val server = FakeServer(mapOf("GET /logs/Mari" to json("[]"), "GET /logs/Jaan" to json("[]")))
        withDatabase { it.mealLogDao().insert(mealLog(serverId = 5)) }
        val ui = launch(server)

        idleUntil { ui.hasText("740 / 2000 kcal") }
        assertTrue(ui.hasText("1 toidukirjet"))
        assertFalse(ui.hasTextContaining("Server ei vasta"))

        ui.click("Jaan")
        idleUntil { ui.hasText("0 / 2000 kcal") }
        assertFalse(ui.hasTextContaining("toidukirjet"))
    }

    @Test
    fun startReplaysUnsyncedLogsAndShowsOfflineNoticeWhenServerFails() {
        val server = FakeServer(mapOf("POST /logs" to json("""{"id": 9}""")))
        // serverId 0 marks the log as not yet synced, so it is posted at launch and receives id 9
        // from the reply.
        withDatabase { it.mealLogDao().insert(mealLog(serverId = 0)) }
        val ui = launch(server)

        idleUntil { "POST /logs" in server.paths() }
        idleUntil { withDatabase { it.mealLogDao().getUnsyncedLogs() }.isEmpty() }
        // GET logs answers 404 here, so the refresh fails and the notice shows the saved URL.
        idleUntil { ui.hasText("Server ei vasta, näed kohalikke andmeid") }
        assertTrue(ui.hasText(server.url))

        val other = FakeServer(mapOf("GET /logs/Mari" to json("[]"), "GET /logs/Jaan" to json("[]")))
        // Saving a new address and then switching user sends the next refresh to the second
        // server.
        ui.type("Serveri aadress", other.url)
        ui.click("Salvesta aadress")
        ui.click("Jaan")
        idleUntil { other.paths().any { it.startsWith("GET /logs/Jaan") } }
        idleUntil { !ui.hasTextContaining("Server ei vasta") }
        // The already synced log is not posted again after the address changes.
        assertEquals(1, server.paths().count { it == "POST /logs" })
    }
}
