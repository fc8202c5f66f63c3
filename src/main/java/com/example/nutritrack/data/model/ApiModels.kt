/*
 * Copies between network DTOs and app models field by field under matching names, so adding a
 * field means updating every mapper that carries it.
 */
package com.example.nutritrack.data.model

/**
 * Conversion mappers between API DTOs and app models.
 */

fun FoodDto.toFood() = Food(
    id = id,
    barcode = barcode,
    name = name,
    caloriesPer100g = caloriesPer100g,
    carbsPer100g = carbsPer100g,
    proteinPer100g = proteinPer100g,
    fatPer100g = fatPer100g,
    saturatedFatPer100g = saturatedFatPer100g,
    fiberPer100g = fiberPer100g
)

/**
 * This is the inverse of FoodDto.toFood, so all nine fields round-trip unchanged.
 */
fun Food.toDto() = FoodDto(
    id = id,
    barcode = barcode,
    name = name,
    caloriesPer100g = caloriesPer100g,
    carbsPer100g = carbsPer100g,
    proteinPer100g = proteinPer100g,
    fatPer100g = fatPer100g,
    saturatedFatPer100g = saturatedFatPer100g,
    fiberPer100g = fiberPer100g
)

fun MealLogDto.toMealLog() = MealLog(
    id = id,
    user = user,
    date = date,
    foodName = foodName,
    amountGrams = amountGrams,
    calories = calories,
    carbs = carbs,
    protein = protein,
    fat = fat,
    saturatedFat = saturatedFat,
    fiber = fiber,
    createdAt = createdAt
)

/**
 * The server's totals and entry count are copied as they are, and nothing is recomputed from meal
 * logs here.
 */
fun DailySummaryDto.toDailySummary() = DailySummary(
    date = date,
    user = user,
    totalCalories = totalCalories,
    totalCarbs = totalCarbs,
    totalProtein = totalProtein,
    totalFat = totalFat,
    totalSaturatedFat = totalSaturatedFat,
    totalFiber = totalFiber,
    entryCount = entryCount
)

/**
 * The caller supplies the barcode rather than the product, and id is left to Food's default.
 */
fun OpenFoodFactsProduct.toFood(barcode: String): Food {
    val n = nutriments
    // A null nutriments block, or any single missing value, becomes 0.0, so an unknown nutrient
    // reads as zero.
    return Food(
        barcode = barcode,
        name = displayName,
        caloriesPer100g = n?.caloriesPer100g ?: 0.0,
        carbsPer100g = n?.carbsPer100g ?: 0.0,
        proteinPer100g = n?.proteinPer100g ?: 0.0,
        fatPer100g = n?.fatPer100g ?: 0.0,
        saturatedFatPer100g = n?.saturatedFatPer100g ?: 0.0,
        fiberPer100g = n?.fiberPer100g ?: 0.0
    )
}
