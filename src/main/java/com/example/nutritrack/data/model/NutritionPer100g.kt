/*
 * Nutrient values for 100 g of a food, as plain doubles.
 */
package com.example.nutritrack.data.model

data class NutritionPer100g(
    val calories: Double,
    val carbs: Double,
    val protein: Double,
    val fat: Double,
    val saturatedFat: Double,
    val fiber: Double
)
