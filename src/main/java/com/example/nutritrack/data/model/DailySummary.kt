/*
 * Holds per-day nutrient totals on the app side, and since every field has a default,
 * DailySummary() yields zero totals and zero entries.
 */
package com.example.nutritrack.data.model

data class DailySummary(
    val date: String = "",
    val user: String = "",
    val totalCalories: Double = 0.0,
    val totalCarbs: Double = 0.0,
    val totalProtein: Double = 0.0,
    val totalFat: Double = 0.0,
    val totalSaturatedFat: Double = 0.0,
    val totalFiber: Double = 0.0,
    val entryCount: Int = 0
)
