/*
 * Tests MealLogRepository against an in-memory Room database and a Retrofit client pointed at a
 * server fake. The first test walks a log through a failed upload, a replayed upload, a failed
 * delete and a replayed delete. The others check that a refresh stores server rows next to local
 * ones and that the daily summary is read from snake_case JSON.
 */
package com.example.nutritrack.data.repository

import androidx.room.Room
import com.example.nutritrack.FakeServer
import com.example.nutritrack.app
import com.example.nutritrack.data.local.NutriTrackDatabase
import com.example.nutritrack.data.local.entities.toEntity
import com.example.nutritrack.data.model.MealLog
import com.example.nutritrack.data.remote.NutriTrackApiService
import com.example.nutritrack.json
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(RobolectricTestRunner::class)
class MealLogRepositoryTest {
    private val server = FakeServer()
    /**
     * Main-thread queries are allowed because the tests call the DAO directly inside runBlocking.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, NutriTrackDatabase::class.java).allowMainThreadQueries().build()
    private val dao = db.mealLogDao()
    private val repository = MealLogRepository(
        dao,
        Retrofit.Builder().baseUrl(server.url).addConverterFactory(GsonConverterFactory.create()).build()
            .create(NutriTrackApiService::class.java)
    )
    /**
     * One log with nonzero saturated fat and fiber, so the upload body can be checked for those
     * fields.
     */
    private val log = MealLog(user = "Mari", date = "2026-12-17", foodName = "Õun", amountGrams = 150.0,
        calories = 78.0, carbs = 21.0, protein = 0.5, fat = 0.3, saturatedFat = 0.1, fiber = 3.6)

    @Test
    fun offlineAddAndDeleteAreReplayedWhenTheServerAnswers() = runBlocking {
        // With the upload failing, addLog still stores the row locally, and serverId 0 marks it as
        // not yet uploaded.
        server.routes = mapOf("POST /logs" to MockResponse().setResponseCode(500))
        val added = repository.addLog(log)
        assertEquals(0, dao.getUnsyncedLogs().single().serverId)

        // The replay must write the returned id 42 onto the local row, which is what the next
        // asserts check.
        server.routes = mapOf("POST /logs" to json("""{"id": 42, "user": "Mari", "date": "2026-12-17", "food_name": "Õun"}"""))
        repository.syncPendingUploads()
        assertTrue(dao.getUnsyncedLogs().isEmpty())
        assertEquals(42, dao.getByUserAndDateOnce("Mari", "2026-12-17").single().serverId)
        val body = server.requests.last().body.readUtf8()
        // The body is passed as the failure message so a missing field shows the whole JSON.
        assertTrue(body, listOf("\"food_name\":\"Õun\"", "\"saturated_fat\":0.1", "\"fiber\":3.6").all { it in body })

        // A failed delete hides the row from the flow at once, but the row stays in the database
        // marked isDeleted until the server accepts the delete.
        server.routes = mapOf("DELETE /logs/42" to MockResponse().setResponseCode(503))
        repository.deleteLog(added)
        assertTrue(repository.getLogsFlow("Mari", "2026-12-17").first().isEmpty())
        assertTrue(dao.getPendingDeletes().single().isDeleted)

        server.routes = mapOf("DELETE /logs/42" to MockResponse().setResponseCode(204))
        // Once the delete succeeds, the marked row is removed for good.
        repository.syncPendingDeletes()
        assertEquals("DELETE /logs/42", server.paths().last())
        assertTrue(dao.getByUserAndDateOnce("Mari", "2026-12-17").isEmpty())
    }

    @Test
    fun refreshAddsServerLogsBesideLocalRowsOfTheSameId() = runBlocking {
        // A local row for another user, which the refresh for Mari must leave alone.
        dao.insert(log.copy(user = "Jaan").toEntity())
        server.routes = mapOf("GET /logs/Mari" to json("""[{"id": 1, "user": "Mari", "date": "2026-12-17", "food_name": "Leib"}]"""))
        // refreshFromServer returns true when the server answered; Mari's row then holds serverId
        // 1 from the reply.
        assertTrue(repository.refreshFromServer("Mari", "2026-12-17"))
        assertEquals(listOf("Õun"), dao.getByUserAndDateOnce("Jaan", "2026-12-17").map { it.foodName })
        assertEquals(listOf("Leib" to 1), dao.getByUserAndDateOnce("Mari", "2026-12-17").map { it.foodName to it.serverId })
    }

    @Test
    fun summaryFromServerMapsSnakeCase() = runBlocking {
        server.routes = mapOf(
            "GET /logs/Mari/summary" to json(
                """{"date": "2026-12-17", "user": "Mari", "total_calories": 512.5, "total_carbs": 60, "total_protein": 30,
                   "total_fat": 12, "total_saturated_fat": 4, "total_fiber": 7, "entry_count": 3}"""
            )
        )
        val summary = repository.getSummaryFromServer("Mari", "2026-12-17")!!
        assertEquals(512.5, summary.totalCalories, 0.0)
        assertEquals(7.0, summary.totalFiber, 0.0)
        assertEquals(3, summary.entryCount)
        // The date travels as a query parameter, not in the path.
        assertEquals("/logs/Mari/summary?date=2026-12-17", server.requests.last().path)
    }
}
