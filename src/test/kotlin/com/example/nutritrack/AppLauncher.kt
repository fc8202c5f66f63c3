package com.example.nutritrack

import android.graphics.Bitmap
import android.graphics.Canvas
import com.example.nutritrack.util.UserPreferences
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric, its host here (not part of the test suite; see README):
 * MainActivity against the server at -Dnutritrack.server.url, with -Dnutritrack.api.key if given.
 * With -Dnutritrack.barcode it scans that code in add-to-database mode and logs 150 g of the food.
 * Each screen's texts are printed and its screenshot written to target/screenshots/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        savePreferences(
            UserPreferences.SERVER_URL to System.getProperty("nutritrack.server.url", "http://127.0.0.1:8000/"),
            UserPreferences.API_KEY to System.getProperty("nutritrack.api.key", "")
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = ComposeTree(activity)
        fun show(name: String) {
            runCatching { idleUntil(1_500) { false } } // lets the screen settle
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val dir = File("target/screenshots").apply { mkdirs() }
            File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("[$name] ${ui.allTexts()}")
        }
        show("home")
        val barcode = System.getProperty("nutritrack.barcode") ?: return
        ui.click("Skaneeri andmebaasi")
        idleUntil { ui.hasText("Triipkood") }
        ui.type("Triipkood", barcode)
        idleUntil { ui.isEnabled("Otsi koodi") }
        ui.click("Otsi koodi")
        idleUntil { ui.hasText("Lisa päevikusse") || ui.hasText("Salvesta") }
        show("scanner")
        if (!ui.hasText("Lisa päevikusse")) return
        ui.click("Lisa päevikusse")
        idleUntil { ui.hasText("Grammised") }
        ui.type("Grammised", "150")
        show("food")
        ui.click("Salvesta")
        idleUntil { ui.hasText("Skaneeri andmebaasi") }
        show("home-after")
    }
}
