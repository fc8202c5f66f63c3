/*
 * Room queries over the logs table with soft deletion. A shown row is one with isDeleted 0;
 * serverId 0 marks a row never uploaded. A log removed after upload is flagged with softDelete and
 * later found by getPendingDeletes; deleteById removes a row outright.
 */
package com.example.nutritrack.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.nutritrack.data.local.entities.MealLogEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MealLogDao {
    /** The logs shown: soft-deleted rows are left out. */
    @Query("SELECT * FROM logs WHERE user = :user AND date = :date AND isDeleted = 0 ORDER BY id")
    fun getByUserAndDate(user: String, date: String): Flow<List<MealLogEntity>>

    /** Every row of the day, soft-deleted ones too, so their server ids still match. */
    @Query("SELECT * FROM logs WHERE user = :user AND date = :date ORDER BY id")
    suspend fun getByUserAndDateOnce(user: String, date: String): List<MealLogEntity>

    /**
     * A log deleted before it ever reached the server is left out here, so it is never uploaded.
     */
    @Query("SELECT * FROM logs WHERE serverId = 0 AND isDeleted = 0")
    suspend fun getUnsyncedLogs(): List<MealLogEntity>

    /**
     * serverId != 0 keeps only rows the server knows; a soft-deleted row with serverId 0 is in
     * neither queue.
     */
    @Query("SELECT * FROM logs WHERE isDeleted = 1 AND serverId != 0")
    suspend fun getPendingDeletes(): List<MealLogEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(log: MealLogEntity): Long

    @Query("UPDATE logs SET serverId = :serverId WHERE id = :id")
    suspend fun markSynced(id: Int, serverId: Int)

    /**
     * The row stays, flagged, so getPendingDeletes can still find its serverId.
     */
    @Query("UPDATE logs SET isDeleted = 1 WHERE id = :id")
    suspend fun softDelete(id: Int)

    /**
     * Removes the row itself, so neither queue can see it afterwards.
     */
    @Query("DELETE FROM logs WHERE id = :id")
    suspend fun deleteById(id: Int)
}
