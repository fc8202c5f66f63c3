package com.example.nutritrack.data.repository

import com.example.nutritrack.data.local.MealLogDao
import com.example.nutritrack.data.local.entities.toEntity
import com.example.nutritrack.data.local.entities.toMealLog
import com.example.nutritrack.data.model.DailySummary
import com.example.nutritrack.data.model.MealLog
import com.example.nutritrack.data.model.MealLogDto
import com.example.nutritrack.data.model.toDailySummary
import com.example.nutritrack.data.model.toMealLog
import com.example.nutritrack.data.remote.NutriTrackApiService
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class MealLogRepository @Inject constructor(
    private val mealLogDao: MealLogDao,
    private val apiService: NutriTrackApiService
) {
    fun getLogsFlow(user: String, date: String): Flow<List<MealLog>> =
        mealLogDao.getByUserAndDate(user, date).map { entities ->
            entities.map { it.toMealLog() }
        }

    suspend fun refreshFromServer(user: String, date: String): Boolean {
        return try {
            val serverLogs = apiService.getLogs(user, date)
            val existingLocal = mealLogDao.getByUserAndDateOnce(user, date)
            val existingServerIds = existingLocal.map { it.serverId }.toSet()

            for (log in serverLogs) {
                if (log.id !in existingServerIds) {
                    // Only server entries whose id no local row carries are inserted, each under
                    // a new local id. Existing rows are never updated or removed here.
                    mealLogDao.insert(log.toMealLog().copy(id = 0).toEntity(serverId = log.id))
                }
            }
            true
        } catch (_: Exception) {
            // Rows inserted before the failure stay. False only reports that the refresh did not
            // complete.
            false
        }
    }

    /** Inserts locally first, then tries to upload the entry to the server. */
    suspend fun addLog(log: MealLog): MealLog {
        // serverId 0 marks the row as not yet uploaded. markSynced replaces it with the server's
        // id.
        val localId = mealLogDao.insert(log.toEntity(serverId = 0)).toInt()
        try {
            val dto = MealLogDto(
                user = log.user,
                date = log.date,
                foodName = log.foodName,
                amountGrams = log.amountGrams,
                calories = log.calories,
                carbs = log.carbs,
                protein = log.protein,
                fat = log.fat,
                saturatedFat = log.saturatedFat,
                fiber = log.fiber
            )
            val response = apiService.createLog(dto)
            mealLogDao.markSynced(localId, response.id)
        } catch (_: Exception) {
            // Server sync failed; the entry stays unsynced locally
        }
        // The returned copy carries the local row id whether or not the upload succeeded.
        return log.copy(id = localId)
    }

    /** Soft-deletes locally, then deletes from server. Hard-deletes locally on success. */
    suspend fun deleteLog(log: MealLog) {
        val entity = mealLogDao.getByUserAndDateOnce(log.user, log.date)
            .find { it.id == log.id }
        // A row with serverId 0 was never uploaded, so there is nothing to delete on the server.
        if (entity == null || entity.serverId == 0) {
            // Not yet synced to server — just delete locally
            mealLogDao.deleteById(log.id)
        } else {
            // Soft-deleting before the network call leaves a marker that syncPendingDeletes
            // retries if the server delete fails.
            mealLogDao.softDelete(log.id)
            try {
                apiService.deleteLog(entity.serverId)
                mealLogDao.deleteById(log.id)
            } catch (_: Exception) {
                // Stays soft-deleted until a later sync
            }
        }
    }

    /** Pushes any unsynced local additions to the server. */
    suspend fun syncPendingUploads() {
        val unsynced = mealLogDao.getUnsyncedLogs()
        // Each entry is tried separately, so one failure does not stop the rest.
        for (entity in unsynced) {
            try {
                val dto = MealLogDto(
                    user = entity.user,
                    date = entity.date,
                    foodName = entity.foodName,
                    amountGrams = entity.amountGrams,
                    calories = entity.calories,
                    carbs = entity.carbs,
                    protein = entity.protein,
                    fat = entity.fat,
                    saturatedFat = entity.saturatedFat,
                    fiber = entity.fiber
                )
                val response = apiService.createLog(dto)
                mealLogDao.markSynced(entity.id, response.id)
            } catch (_: Exception) {
                // Stays unsynced until a later sync
            }
        }
    }

    /** Pushes any soft-deleted local entries to the server. */
    suspend fun syncPendingDeletes() {
        val pendingDeletes = mealLogDao.getPendingDeletes()
        for (entity in pendingDeletes) {
            try {
                apiService.deleteLog(entity.serverId)
                mealLogDao.deleteById(entity.id)
            } catch (_: Exception) {
                // Stays pending until a later sync
            }
        }
    }

    suspend fun getSummaryFromServer(user: String, date: String): DailySummary? {
        return try {
            apiService.getSummary(user, date).toDailySummary()
        } catch (_: Exception) {
            // Null means the summary could not be fetched, not that it is empty.
            null
        }
    }
}
