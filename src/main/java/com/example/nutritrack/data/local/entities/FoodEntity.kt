/*
 * Defines the Room table "foods", which stores nutrition values per 100 g for each food, with
 * extension functions that convert between a row and the domain Food model. toFood drops serverId.
 * toEntity takes serverId back as a parameter, defaulting to 1, and sets addedAt to the current
 * time unless a value is passed.
 */
package com.example.nutritrack.data.local.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.example.nutritrack.data.model.Food

/**
 * The barcode index is not unique, so several rows may share one barcode. The composite index
 * serves lookups that filter on serverId and then on name.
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

/**
 * Food has no serverId, so a round trip through toFood and toEntity resets serverId to 1 unless
 * the caller passes the stored value again.
 */
fun FoodEntity.toFood(): Food = Food(
    id = id, barcode = barcode, name = name,
    caloriesPer100g = caloriesPer100g, carbsPer100g = carbsPer100g,
    proteinPer100g = proteinPer100g, fatPer100g = fatPer100g,
    saturatedFatPer100g = saturatedFatPer100g, fiberPer100g = fiberPer100g,
    isRecipe = isRecipe, recipeId = recipeId, addedAt = addedAt
)

fun Food.toEntity(serverId: Int = 1, addedAt: Long = System.currentTimeMillis()): FoodEntity =
    FoodEntity(
        id = id, barcode = barcode, name = name,
        caloriesPer100g = caloriesPer100g, carbsPer100g = carbsPer100g,
        proteinPer100g = proteinPer100g, fatPer100g = fatPer100g,
        saturatedFatPer100g = saturatedFatPer100g, fiberPer100g = fiberPer100g,
        isRecipe = isRecipe, recipeId = recipeId, serverId = serverId,addedAt = addedAt
    )
