/*
 * Chooses whether filterAndSortFoods keeps all foods, only recipes or only non-recipes, using
 * isRecipe.
 */
package com.example.nutritrack.ui.fooddb

enum class FoodTypeFilter { ALL, RECIPES_ONLY, FOODS_ONLY }
