/*
 * Keeps recipes in the local database and mirrors each one as a food row, so a recipe can be
 * logged like any other food. Saving or updating writes the recipe row first, because its id keys
 * both the ingredient rows and the food row. The food is then written with serverId 0 and handed
 * to syncToServer. syncToServer posts the food and, on success, stores the server's id on the
 * local row; on any failure the row stays unsynced. Reads of a recipe and its ingredients go
 * straight to RecipeDao.
 */
package com.example.nutritrack.data.repository

import com.example.nutritrack.data.local.FoodDao
import com.example.nutritrack.data.local.RecipeDao
import com.example.nutritrack.data.local.RecipeIngredientWithFood
import com.example.nutritrack.data.local.entities.FoodEntity
import com.example.nutritrack.data.local.entities.RecipeEntity
import com.example.nutritrack.data.local.entities.RecipeIngredientEntity
import com.example.nutritrack.data.model.Food
import com.example.nutritrack.data.model.NutritionPer100g
import com.example.nutritrack.data.model.toDto
import com.example.nutritrack.data.remote.NutriTrackApiService
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class RecipeRepository @Inject constructor(
    private val recipeDao: RecipeDao,
    private val foodDao: FoodDao,
    private val apiService: NutriTrackApiService
) {
    // Saves recipe to local DB and syncs with server
    suspend fun saveRecipe(
        name: String,
        finishedWeightG: Double,
        ingredients: List<RecipeIngredientInput>,
        nutrition: NutritionPer100g
    ) {
        // The DAO returns the new row id as a Long, which is narrowed to Int to match the entity
        // id fields.
        val recipeId = recipeDao.insertRecipe(
            RecipeEntity(name = name, finishedWeightG = finishedWeightG)
        ).toInt()

        ingredients.forEach { ing ->
            recipeDao.insertIngredient(
                RecipeIngredientEntity(
                    recipeId = recipeId,
                    foodId = ing.foodId,
                    amountG = ing.amountG
                )
            )
        }

        // The food row carries the recipe's nutrition per 100 g and links back through recipeId,
        // and serverId 0 marks it as not yet on the server.
        val food = FoodEntity(
            name = name,
            caloriesPer100g = nutrition.calories,
            carbsPer100g = nutrition.carbs,
            proteinPer100g = nutrition.protein,
            fatPer100g = nutrition.fat,
            saturatedFatPer100g = nutrition.saturatedFat,
            fiberPer100g = nutrition.fiber,
            isRecipe = true,
            recipeId = recipeId,
            serverId = 0,
            addedAt = System.currentTimeMillis()
        )

        val localId = foodDao.insert(food).toInt()
        syncToServer(localId, food, nutrition)
    }

    // Updates existing recipe and syncs with server
    suspend fun updateRecipe(
        recipeId: Int,
        name: String,
        finishedWeightG: Double,
        ingredients: List<RecipeIngredientInput>,
        nutrition: NutritionPer100g
    ) {
        recipeDao.updateRecipe(
            RecipeEntity(id = recipeId, name = name, finishedWeightG = finishedWeightG)
        )
        // Ingredients are replaced wholesale: all old rows are deleted and then the given list is
        // inserted, so an empty list leaves the recipe with no ingredients.
        recipeDao.deleteIngredients(recipeId)

        ingredients.forEach { ing ->
            recipeDao.insertIngredient(
                RecipeIngredientEntity(
                    recipeId = recipeId,
                    foodId = ing.foodId,
                    amountG = ing.amountG
                )
            )
        }

        // This is null when no food row is linked to this recipe, and id 0 is then used for the
        // food.
        val existingFoodId = recipeDao.getFoodIdForRecipe(recipeId)
        // addedAt is copied from the existing food row so an edit keeps its original creation
        // time; when there is no such row it falls back to the current time.
        val food = FoodEntity(
            id = existingFoodId ?: 0,
            name = name,
            caloriesPer100g = nutrition.calories,
            carbsPer100g = nutrition.carbs,
            proteinPer100g = nutrition.protein,
            fatPer100g = nutrition.fat,
            saturatedFatPer100g = nutrition.saturatedFat,
            fiberPer100g = nutrition.fiber,
            isRecipe = true,
            recipeId = recipeId,
            serverId = 0,
            addedAt = foodDao.getById(existingFoodId ?: 0)?.addedAt ?: System.currentTimeMillis()
        )
        // The server's copy of the old food is deleted first, so the new post replaces it. Offline,
        // the old copy stays on the server.
        foodDao.getById(existingFoodId ?: 0)?.takeIf { it.serverId != 0 }?.let { old ->
            try { apiService.deleteFoodByName(old.name) } catch (_: Exception) { }
        }
        // localId is passed on so that markSynced updates the row just written.
        val localId = foodDao.insert(food).toInt()
        syncToServer(localId, food, nutrition)
    }

    // Returns ingredients for a specific recipe
    suspend fun getIngredientsForRecipe(recipeId: Int): List<RecipeIngredientWithFood> {
        return recipeDao.getIngredientsWithFood(recipeId)
    }

    suspend fun getRecipe(recipeId: Int): RecipeEntity? {
        return recipeDao.getRecipeById(recipeId)
    }

    private suspend fun syncToServer(localId: Int, foodEntity: FoodEntity, nutrition: NutritionPer100g) {
        // The posted food is built from the name and the nutrition argument, not from the entity's
        // stored nutrition fields.
        try {
            val foodDomain  = Food(
                name         = foodEntity.name,
                caloriesPer100g     = nutrition.calories,
                carbsPer100g        = nutrition.carbs,
                proteinPer100g      = nutrition.protein,
                fatPer100g          = nutrition.fat,
                saturatedFatPer100g = nutrition.saturatedFat,
                fiberPer100g        = nutrition.fiber
            )
            val serverFood = apiService.createFood(foodDomain.toDto())
            // Stores the server id, replacing the serverId 0 that was set before the call.
            foodDao.markSynced(localId, serverFood.id)
        } catch (e: Exception) {
            // Server unavailable; the food stays unsynced locally
        }
    }
}
