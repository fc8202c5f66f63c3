/*
 * Tests the food search and the settings screen through the launched UI against a server fake. The
 * search test checks that one letter sends no request, that two or more letters query the server,
 * and that the results are cached. The settings test changes goals and the API key for one user,
 * then checks that the totals and the key header change.
 */
package com.example.nutritrack

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchAndSettingsTest {
    @Test
    fun searchAsksTheServerFromTwoLettersAndCachesTheResults() {
        val server = FakeServer(
            mapOf("GET /foods/search" to json("""[{"id": 4, "name": "Kanafilee", "calories_per_100g": 110, "carbs_per_100g": 0, "protein_per_100g": 23, "fat_per_100g": 1.5}]"""))
        )
        val ui = launch(server)
        ui.click("Otsi toitu")
        idleUntil { ui.hasText("Nimi või triipkood") }
        ui.type("Nimi või triipkood", "k")
        // Waits 800 ms on a condition that never holds; runCatching absorbs the timeout, so this
        // is only a pause that gives a delayed search time to fire.
        runCatching { idleUntil(800) { false } }
        assertFalse(server.paths().any { it.startsWith("GET /foods/search") })

        // The field is found by its current text, so after typing it is addressed as "k".
        ui.type("k", "kana")
        idleUntil { ui.hasText("Kanafilee") }
        assertTrue(ui.hasText("110 kcal / 100 g"))
        assertTrue("GET /foods/search?q=kana" in server.paths())
        // The server result must also be stored, so a local search for "kana" returns it.
        assertEquals(listOf("Kanafilee"), withDatabase { it.foodDao().search("kana") }.map { it.name })

        ui.click("Kanafilee")
        idleUntil { ui.hasText("Grammised") }
    }

    @Test
    fun goalsAndApiKeyTakeEffect() {
        val server = FakeServer(mapOf("GET /logs/Mari" to json("[]"), "GET /logs/Jaan" to json("[]")))
        val ui = launch(server)
        idleUntil { ui.hasText("0 / 2000 kcal") }
        ui.click("Seaded")
        idleUntil { ui.hasText("Eesmärgid: Mari") }
        // The goal fields are found by their current values, 2000.0 for calories and 100.0 for
        // protein.
        ui.type("2000.0", "1800")
        ui.type("100.0", "valk")
        // A non-numeric goal must disable saving.
        idleUntil { !ui.isEnabled("Salvesta eesmärgid") }
        ui.type("valk", "120")
        idleUntil { ui.isEnabled("Salvesta eesmärgid") }
        ui.click("Salvesta eesmärgid")
        ui.type("API võti", "salajane")
        ui.click("Salvesta võti")
        ui.click("Tagasi")

        // The new goals apply to Mari only; switching to Jaan below shows the 2000 kcal goal
        // again.
        idleUntil { ui.hasText("0 / 1800 kcal") && ui.hasText("0 / 120 g") }
        ui.click("Jaan")
        idleUntil { ui.hasText("0 / 2000 kcal") }
        idleUntil { server.requests.any { it.path!!.startsWith("/logs/Jaan") } }
        assertEquals("salajane", server.requests.last { it.path!!.startsWith("/logs/Jaan") }.getHeader("X-API-Key"))
        // The first request is sent before any key is saved, so it carries no X-API-Key header.
        assertEquals(null, server.requests.first().getHeader("X-API-Key"))
    }
}
