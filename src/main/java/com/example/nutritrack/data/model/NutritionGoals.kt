package com.example.nutritrack.data.model

/** A user's daily goals; the defaults apply until the user saves own ones. */
data class NutritionGoals(
    val calories: Double = 2000.0,
    val protein: Double = 100.0,
    val carbs: Double = 250.0,
    val fat: Double = 70.0
)
