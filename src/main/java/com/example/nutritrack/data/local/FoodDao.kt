/*
 * Room queries over the foods table, used for local lookup and as an upload queue. A row with
 * serverId 0 is not yet on the server; markSynced removes it from that queue by storing the id the
 * server returned.
 */
package com.example.nutritrack.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.nutritrack.data.local.entities.FoodEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface FoodDao {
    /**
     * LIMIT 1 returns a single row even if several share a barcode, with no ordering to pick
     * which; the result is null when none matches.
     */
    @Query("SELECT * FROM foods WHERE barcode = :barcode LIMIT 1")
    suspend fun getByBarcode(barcode: String): FoodEntity?

    @Query("SELECT * FROM foods WHERE id = :id")
    suspend fun getById(id: Int): FoodEntity?

    /** Name contains the query (ignoring case) or the barcode equals it. */
    @Query("SELECT * FROM foods WHERE name LIKE '%' || :query || '%' OR barcode = :query ORDER BY name")
    suspend fun search(query: String): List<FoodEntity>

    /**
     * The Flow emits the whole table again after each change to it, in no particular order.
     */
    @Query("SELECT * FROM foods")
    fun getAllFlow(): Flow<List<FoodEntity>>

    @Query("SELECT * FROM foods WHERE serverId = 0")
    suspend fun getUnsyncedFoods(): List<FoodEntity>

    /**
     * REPLACE makes an entity whose id already exists overwrite that row; the returned Long is the
     * new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(food: FoodEntity): Long

    @Query("UPDATE foods SET serverId = :serverId WHERE id = :id")
    suspend fun markSynced(id: Int, serverId: Int)

    @Delete
    suspend fun delete(food: FoodEntity)
}
