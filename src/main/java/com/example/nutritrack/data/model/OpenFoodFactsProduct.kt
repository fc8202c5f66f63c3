/*
 * Gson shapes of the product lookup response. The product and each nutriment are nullable, since
 * the service can omit them.
 */
package com.example.nutritrack.data.model

import com.google.gson.annotations.SerializedName

data class OpenFoodFactsResponse(
    val status: Int,
    val product: OpenFoodFactsProduct?
)

data class OpenFoodFactsProduct(
    @SerializedName("product_name") val productName: String?,
    val nutriments: OpenFoodFactsNutriments?
) {
    /**
     * A null or blank product name falls back to a fixed label, so the UI always has text to show.
     */
    val displayName: String get() = productName?.takeIf { it.isNotBlank() } ?: "Nimetu toode"
}

/**
 * Each key is the service's per-100 g field name; any key missing from the JSON stays null.
 */
data class OpenFoodFactsNutriments(
    @SerializedName("energy-kcal_100g") val caloriesPer100g: Double?,
    @SerializedName("carbohydrates_100g") val carbsPer100g: Double?,
    @SerializedName("proteins_100g") val proteinPer100g: Double?,
    @SerializedName("fat_100g") val fatPer100g: Double?,
    @SerializedName("saturated-fat_100g") val saturatedFatPer100g: Double?,
    @SerializedName("fiber_100g") val fiberPer100g: Double?
)
