package com.example.nutritrack.data.model

import com.google.gson.annotations.SerializedName

/** Every field has a default, so Gson fills a field the server leaves out with it. */
data class MealLogDto(
    val id: Int = 0,
    val user: String = "",
    val date: String = "",
    @SerializedName("food_name") val foodName: String = "",
    @SerializedName("amount_grams") val amountGrams: Double = 0.0,
    val calories: Double = 0.0,
    val carbs: Double = 0.0,
    val protein: Double = 0.0,
    val fat: Double = 0.0,
    @SerializedName("saturated_fat") val saturatedFat: Double = 0.0,
    val fiber: Double = 0.0,
    @SerializedName("created_at") val createdAt: String = ""
)
