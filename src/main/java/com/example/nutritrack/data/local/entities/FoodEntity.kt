package com.example.nutritrack.data.local.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Barcode is indexed but not unique, so several rows may share one barcode; the second index
 * serves lookups by serverId, then name.
 */
@Entity(
    tableName = "foods",
    indices = [
        Index(value = ["barcode"], unique = false),
        Index(value = ["serverId", "name"])
    ]
)
data class FoodEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val barcode: String? = null,
    val name: String,
    val caloriesPer100g: Double,
    val carbsPer100g: Double,
    val proteinPer100g: Double,
    val fatPer100g: Double,
    val saturatedFatPer100g: Double = 0.0,
    val fiberPer100g: Double = 0.0,
    val isRecipe: Boolean = false,
    val recipeId: Int? = null,
    val serverId: Int = 1,
    val addedAt: Long = 0L                    // epoch millis
)
