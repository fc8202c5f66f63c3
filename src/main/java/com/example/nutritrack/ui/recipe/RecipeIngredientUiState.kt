/*
 * One ingredient row as the recipe screen holds it: the food, its grams and that food's per-100 g
 * values.
 */
package com.example.nutritrack.ui.recipe

data class RecipeIngredientUiState(
    val foodId: Int,
    val foodName: String,
    val amountG: Double,
    val caloriesPer100g: Double,
    val carbsPer100g: Double,
    val proteinPer100g: Double,
    val fatPer100g: Double,
    val saturatedFatPer100g: Double,
    val fiberPer100g: Double
)
