/*
 * Tests the pure function filterAndSortFoods on three fixed foods: one with a barcode, one with a
 * null barcode and one recipe. The three foods differ in name, calories and addedAt, so every sort
 * order gives a distinct list.
 */
package com.example.nutritrack.ui.fooddb

import com.example.nutritrack.data.model.Food
import org.junit.Assert.assertEquals
import org.junit.Test

class FoodListFilterTest {
    private val apple = Food(id = 1, barcode = "4740001", name = "Õun", caloriesPer100g = 52.0, carbsPer100g = 14.0,
        proteinPer100g = 0.3, fatPer100g = 0.2, addedAt = 30)
    private val bread = Food(id = 2, barcode = null, name = "rukkileib", caloriesPer100g = 250.0, carbsPer100g = 48.0,
        proteinPer100g = 8.0, fatPer100g = 1.5, addedAt = 10)
    private val soup = Food(id = 3, name = "Borš", caloriesPer100g = 60.0, carbsPer100g = 6.0, proteinPer100g = 3.0,
        fatPer100g = 2.0, isRecipe = true, recipeId = 7, addedAt = 20)
    private val all = listOf(apple, bread, soup)

    /**
     * Defaults select no text filter, all types and name order, so each test changes only one
     * setting.
     */
    private fun names(query: String = "", type: FoodTypeFilter = FoodTypeFilter.ALL, sort: FoodSortOrder = FoodSortOrder.NAME_ASC) =
        filterAndSortFoods(all, query, type, sort).map { it.name }

    @Test
    fun searchMatchesNameOrBarcodeIgnoringCase() {
        // Upper-case "RUKKI" still finds "rukkileib", so matching ignores case.
        assertEquals(listOf("rukkileib"), names("RUKKI"))
        // "47400" matches only the apple's barcode; the bread's null barcode never matches.
        assertEquals(listOf("Õun"), names("47400"))
        // A query of spaces only is treated as empty and returns every food.
        assertEquals(listOf("Borš", "rukkileib", "Õun"), names("  "))
        assertEquals(emptyList<String>(), names("piim"))
    }

    @Test
    fun typeFilterSplitsRecipesFromFoods() {
        assertEquals(listOf("Borš"), names(type = FoodTypeFilter.RECIPES_ONLY))
        assertEquals(listOf("rukkileib", "Õun"), names(type = FoodTypeFilter.FOODS_ONLY))
    }

    @Test
    fun eachSortOrder() {
        assertEquals(listOf("Borš", "rukkileib", "Õun"), names(sort = FoodSortOrder.NAME_ASC))
        // Newest first: addedAt 30, then 20, then 10.
        assertEquals(listOf("Õun", "Borš", "rukkileib"), names(sort = FoodSortOrder.DATE_ADDED_DESC))
        // Highest calories first: 250, then 60, then 52.
        assertEquals(listOf("rukkileib", "Borš", "Õun"), names(sort = FoodSortOrder.CALORIES_DESC))
        assertEquals(listOf("Õun", "Borš", "rukkileib"), names(sort = FoodSortOrder.CALORIES_ASC))
    }
}
