/*
 * Drives the scanner screen through a Robolectric UI and checks how a scanned barcode is looked
 * up: first on the app's own server, then on an Open Food Facts fake, with the result cached in
 * the local database and uploaded. The Open Food Facts fake is created with each test instance,
 * and its URL is published through a system property that clear removes after each test. Each test
 * builds its own app-server fake, launches the app against it, and uses scan to pick a mode and
 * submit a barcode.
 */
package com.example.nutritrack

import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScannerScreenTest {
    /**
     * The property is set while the test instance is built, so it is already in place when a test
     * calls launch.
     */
    private val openFoodFacts = FakeServer().also { System.setProperty("nutritrack.openfoodfacts.url", it.url) }

    @After
    fun clear() {
        System.clearProperty("nutritrack.openfoodfacts.url")
    }

    /**
     * Each step waits for the UI to settle, because the search button is enabled only once the
     * barcode field holds digits.
     */
    private fun scan(ui: ComposeTree, mode: String, barcode: String) {
        ui.click(mode)
        idleUntil { ui.hasText("Triipkood") }
        ui.type("Triipkood", barcode)
        idleUntil { ui.isEnabled("Otsi koodi") }
        ui.click("Otsi koodi")
    }

    @Test
    fun addModeFallsBackToOpenFoodFactsAndCachesAndUploads() {
        val server = FakeServer(mapOf("POST /foods" to json("""{"id": 31, "name": "Kefiir", "calories_per_100g": 52, "carbs_per_100g": 4, "protein_per_100g": 3.2, "fat_per_100g": 2.5}""")))
        // The app server fake has a route for POST /foods only, so finding the product depends on
        // this Open Food Facts route.
        openFoodFacts.routes = mapOf(
            "GET /api/v0/product/4740012345678.json" to json(
                """{"status": 1, "product": {"product_name": "Kefiir", "nutriments": {"energy-kcal_100g": 52,
                   "carbohydrates_100g": 4, "proteins_100g": 3.2, "fat_100g": 2.5, "saturated-fat_100g": 1.6}}}"""
            )
        )
        val ui = launch(server)
        scan(ui, "Skaneeri andmebaasi", "4740012345678")

        idleUntil { ui.hasText("Kefiir") && ui.hasText("Lisa päevikusse") }
        // Protein 3.2 and fat 2.5 both show as 3g, so the line expects whole grams.
        assertTrue(ui.hasText("100g: 52 kcal | V: 3g | S: 4g | R: 3g"))
        // Proves the app server was asked before Open Food Facts.
        assertTrue("GET /foods/4740012345678" in server.paths())
        // serverId 31 comes only from the POST /foods reply, so this waits until the upload has
        // finished and its id was stored on the cached row.
        idleUntil { withDatabase { it.foodDao().getByBarcode("4740012345678") }?.serverId == 31 }
        // Saturated fat 1.6 appears only in the Open Food Facts nutriments, so this shows that
        // field was carried into the cache.
        assertEquals(1.6, withDatabase { it.foodDao().getByBarcode("4740012345678") }!!.saturatedFatPer100g, 0.0)
    }

    @Test
    fun loggingModeAsksToSaveFirstThenTakesTheFoodByHand() {
        val server = FakeServer(mapOf("POST /foods" to json("""{"id": 8, "name": "Kodune leib", "calories_per_100g": 240, "carbs_per_100g": 0, "protein_per_100g": 0, "fat_per_100g": 0}""")))
        // A status of 0 is the reply for a product Open Food Facts does not have.
        openFoodFacts.routes = mapOf("GET /api/v0/product/111222.json" to json("""{"status": 0}"""))
        val ui = launch(server)
        scan(ui, "Skaneeri päevikusse", "111222")

        // Logging mode does not open the entry form at once; it first asks for the product to be
        // saved to the database.
        idleUntil { ui.hasText("Toodet 111222 pole andmebaasis. Salvesta see enne andmebaasi.") }
        ui.click("Salvesta andmebaasi")
        idleUntil { ui.hasText("Toodet 111222 ei leitud. Sisesta andmed 100 g kohta.") }

        // Save stays disabled until at least a name and calories are filled in.
        assertFalse(ui.isEnabled("Salvesta"))
        ui.type("Nimi", "Kodune leib")
        ui.type("Kalorid (kcal)", "240")
        idleUntil { ui.isEnabled("Salvesta") }
        ui.click("Salvesta")
        idleUntil { ui.hasText("Lisa päevikusse") }
        idleUntil { withDatabase { it.foodDao().getByBarcode("111222") }?.serverId == 8 }
        // The last request is the POST /foods upload, and its body must carry the typed name.
        assertTrue(server.requests.last().body.readUtf8().contains("\"name\":\"Kodune leib\""))

        ui.click("Lisa päevikusse")
        idleUntil { ui.hasText("Grammised") }
    }

    @Test
    fun serverErrorEndsAddLookupWithoutOpenFoodFacts() {
        // A 500 from the app server counts as a failed lookup, not as a missing product.
        val server = FakeServer(mapOf("GET /foods/999" to MockResponse().setResponseCode(500)))
        val ui = launch(server)
        scan(ui, "Skaneeri andmebaasi", "999")
        idleUntil { ui.hasText("Toodet 999 ei leitud. Sisesta andmed 100 g kohta.") }
        // After a server error the lookup ends with the manual form and never reaches Open Food
        // Facts.
        assertTrue(openFoodFacts.requests.isEmpty())
    }
}
