package com.example.nutritrack.data.local.entities

import com.example.nutritrack.data.model.Food

/**
 * serverId is not carried into Food, so it is lost on this conversion.
 */
fun FoodEntity.toFood(): Food = Food(
    id = id, barcode = barcode, name = name,
    caloriesPer100g = caloriesPer100g, carbsPer100g = carbsPer100g,
    proteinPer100g = proteinPer100g, fatPer100g = fatPer100g,
    saturatedFatPer100g = saturatedFatPer100g, fiberPer100g = fiberPer100g,
    isRecipe = isRecipe, recipeId = recipeId, addedAt = addedAt
)

/**
 * Stores the addedAt argument (default now), not Food's own addedAt; serverId must be passed
 * again, default 1.
 */
fun Food.toEntity(serverId: Int = 1, addedAt: Long = System.currentTimeMillis()): FoodEntity =
    FoodEntity(
        id = id, barcode = barcode, name = name,
        caloriesPer100g = caloriesPer100g, carbsPer100g = carbsPer100g,
        proteinPer100g = proteinPer100g, fatPer100g = fatPer100g,
        saturatedFatPer100g = saturatedFatPer100g, fiberPer100g = fiberPer100g,
        isRecipe = isRecipe, recipeId = recipeId, serverId = serverId,addedAt = addedAt
    )
