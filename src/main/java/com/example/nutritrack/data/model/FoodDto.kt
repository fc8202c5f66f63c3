/*
 * Holds one food's nutrition per 100 grams for Gson to convert to and from JSON, mapping
 * snake_case keys onto the same fields that Food uses.
 */
package com.example.nutritrack.data.model

import com.google.gson.annotations.SerializedName

/**
 * Built in Kotlin, id defaults to 0 and barcode to null, while name and the four main nutrient
 * values have no default and must be given.
 */
data class FoodDto(
    val id: Int = 0,
    val barcode: String?=null,
    val name: String,
    @SerializedName("calories_per_100g") val caloriesPer100g: Double,
    @SerializedName("carbs_per_100g")  val carbsPer100g: Double,
    @SerializedName("protein_per_100g") val proteinPer100g: Double,
    @SerializedName("fat_per_100g") val fatPer100g: Double,
    @SerializedName("saturated_fat_per_100g") val saturatedFatPer100g: Double = 0.0,
    @SerializedName("fiber_per_100g") val fiberPer100g: Double = 0.0
)
