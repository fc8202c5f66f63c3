/*
 * Runs three stages in order (text search, then type filter, then sort), and each stage returns a
 * new list.
 */
package com.example.nutritrack.ui.fooddb

import com.example.nutritrack.data.model.Food

fun filterAndSortFoods(
    foods: List<Food>,
    query: String,
    typeFilter: FoodTypeFilter,
    sortOrder: FoodSortOrder
): List<Food> {
    // A blank query, empty or only whitespace, keeps every food. Otherwise a food matches on a
    // case-insensitive substring of its name or barcode, and a null barcode never matches.
    val searched = if (query.isBlank()) foods else foods.filter { food ->
        food.name.contains(query, ignoreCase = true) ||
                food.barcode?.contains(query, ignoreCase = true) == true
    }
    val filtered = when (typeFilter) {
        FoodTypeFilter.ALL          -> searched
        FoodTypeFilter.RECIPES_ONLY -> searched.filter { it.isRecipe }
        FoodTypeFilter.FOODS_ONLY   -> searched.filter { !it.isRecipe }
    }
    return when (sortOrder) {
        // Lowercasing makes "apple" sort before "Banana"; sortedBy is stable, so equal keys keep
        // their search order.
        FoodSortOrder.NAME_ASC       -> filtered.sortedBy { it.name.lowercase() }
        FoodSortOrder.DATE_ADDED_DESC -> filtered.sortedByDescending { it.addedAt }
        FoodSortOrder.CALORIES_DESC  -> filtered.sortedByDescending { it.caloriesPer100g }
        FoodSortOrder.CALORIES_ASC   -> filtered.sortedBy { it.caloriesPer100g }
    }
}
