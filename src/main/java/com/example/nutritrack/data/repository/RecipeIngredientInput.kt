/*
 * One ingredient as the user chose it: a food id and its grams.
 */
package com.example.nutritrack.data.repository

data class RecipeIngredientInput(val foodId: Int, val amountG: Double)
