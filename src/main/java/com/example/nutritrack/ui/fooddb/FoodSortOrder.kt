package com.example.nutritrack.ui.fooddb

/**
 * Each constant needs a branch in filterAndSortFoods, whose when is exhaustive.
 */
enum class FoodSortOrder { NAME_ASC, DATE_ADDED_DESC, CALORIES_DESC, CALORIES_ASC }
