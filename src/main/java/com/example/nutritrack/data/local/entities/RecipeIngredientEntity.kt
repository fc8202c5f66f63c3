package com.example.nutritrack.data.local.entities

/**
 * Links one food to one recipe by their ids; id defaults to 0.
 */
data class RecipeIngredientEntity(
    val id: Int = 0,
    val recipeId: Int,
    val foodId: Int,
    val amountG: Double
)
