/*
 * Defines the Gson shape of a daily summary from the server, mapping snake_case JSON keys onto
 * camelCase properties.
 */
package com.example.nutritrack.data.model

import com.google.gson.annotations.SerializedName

/**
 * date and user have no SerializedName, so their JSON keys are the property names themselves.
 */
data class DailySummaryDto(
    val date: String,
    val user: String,
    @SerializedName("total_calories") val totalCalories: Double,
    @SerializedName("total_carbs") val totalCarbs: Double,
    @SerializedName("total_protein") val totalProtein: Double,
    @SerializedName("total_fat") val totalFat: Double,
    @SerializedName("total_saturated_fat") val totalSaturatedFat: Double = 0.0,
    @SerializedName("total_fiber") val totalFiber: Double = 0.0,
    @SerializedName("entry_count") val entryCount: Int
)
