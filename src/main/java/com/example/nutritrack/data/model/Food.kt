package com.example.nutritrack.data.model

/**
 * Nutrients are per 100 g and scaled by grams/100, so 250 kcal per 100 g at 40 g gives 100 kcal.
 * Zero grams gives zero, and negative grams are not rejected.
 */
data class Food(
    val id: Int = 0,
    val barcode: String? = null,
    val name: String,

    // Stored as nutrition per 100g
    val caloriesPer100g: Double,
    val carbsPer100g: Double,
    val proteinPer100g: Double,
    val fatPer100g: Double,
    val saturatedFatPer100g: Double = 0.0,
    val fiberPer100g: Double = 0.0,

    val isRecipe: Boolean = false,
    val recipeId: Int? = null,
    val addedAt: Long = 0
) {
    // Helper functions to scale the per-100g values to a given amount in grams
    fun calculateCalories(grams: Double) = caloriesPer100g * grams / 100.0
    fun calculateCarbs(grams: Double) = carbsPer100g * grams / 100.0
    fun calculateProtein(grams: Double) = proteinPer100g * grams / 100.0
    fun calculateFat(grams: Double) = fatPer100g * grams / 100.0
    fun calculateSaturatedFat(grams: Double) = saturatedFatPer100g * grams / 100.0
    fun calculateFiber(grams: Double) = fiberPer100g * grams / 100.0
}
