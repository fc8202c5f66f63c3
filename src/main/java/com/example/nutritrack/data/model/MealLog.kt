package com.example.nutritrack.data.model

// Represents a logged meal of a user on a specific day
data class MealLog(
    val id: Int = 0,
    val user: String,
    val date: String,
    val foodName: String,
    val amountGrams: Double,

    val calories: Double,
    val carbs: Double,
    val protein: Double,
    val fat: Double,
    val saturatedFat: Double = 0.0,
    val fiber: Double = 0.0,
    val createdAt: String = ""
)
