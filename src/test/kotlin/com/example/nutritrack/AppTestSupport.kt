package com.example.nutritrack

import android.app.Application
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.room.Room
import com.example.nutritrack.data.local.NutriTrackDatabase
import com.example.nutritrack.util.UserPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import java.util.concurrent.LinkedBlockingQueue

/**
 * One MockWebServer as the NutriTrack server: [routes] maps "METHOD path" (query left out) to a
 * response; anything else answers 404. Every request is kept in [requests].
 */
class FakeServer(var routes: Map<String, MockResponse> = emptyMap()) {
    val requests = LinkedBlockingQueue<RecordedRequest>()
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val key = "${request.method} ${request.requestUrl!!.encodedPath}"
                return routes[key] ?: MockResponse().setResponseCode(404)
            }
        }
        start()
    }
    val url: String get() = server.url("/").toString()

    fun paths(): List<String> = requests.map { "${it.method} ${it.path}" }
}

fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

val app: Application get() = RuntimeEnvironment.getApplication()

/** Writes settings into the app's own DataStore file before the app opens it. */
fun savePreferences(vararg values: Preferences.Pair<*>) = runBlocking {
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    PreferenceDataStoreFactory.create(scope = scope) { app.preferencesDataStoreFile("settings") }
        .edit { it.putAll(*values) }
    scope.cancel()
    scope.coroutineContext.job.join()
}

/** Works on the app's own database file, closed again before the app opens it. */
fun <T> withDatabase(block: suspend (NutriTrackDatabase) -> T): T {
    val db = Room.databaseBuilder(app, NutriTrackDatabase::class.java, "nutritrack.db").build()
    return try { runBlocking { block(db) } } finally { db.close() }
}

/** Starts MainActivity with the server URL pointed at [server]. */
fun launch(server: FakeServer, pausedFrames: Boolean = false): ComposeTree {
    // A popup polls its position every frame; with frames only at vsync time it cannot spin within one idle.
    ShadowChoreographer.setPaused(pausedFrames)
    savePreferences(UserPreferences.SERVER_URL to server.url)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    return ComposeTree(activity).also { ui -> idleUntil { ui.hasText("Andmebaas") } }
}
