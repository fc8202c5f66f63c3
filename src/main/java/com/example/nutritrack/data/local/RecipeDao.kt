/*
 * Recipe storage: inserting, updating and deleting recipes and their ingredient rows, plus reads
 * that join ingredients with their foods. A recipe is tied to a food through foods.recipeId, which
 * the cleanup and getFoodIdForRecipe queries both rely on.
 */
package com.example.nutritrack.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.nutritrack.data.local.entities.RecipeEntity
import com.example.nutritrack.data.local.entities.RecipeIngredientEntity

/** An ingredient row joined with its food's name and per-100 g values. */
data class RecipeIngredientWithFood(
    val foodId: Int,
    val foodName: String,
    val amountG: Double,
    val caloriesPer100g: Double,
    val carbsPer100g: Double,
    val proteinPer100g: Double,
    val fatPer100g: Double,
    val saturatedFatPer100g: Double,
    val fiberPer100g: Double
)

/** Ingredients go with their recipe through the foreign key's cascade. */
@Dao
interface RecipeDao {
    /**
     * With no conflict strategy Room aborts on a clashing key; the returned Long is the new row
     * id.
     */
    @Insert
    suspend fun insertRecipe(recipe: RecipeEntity): Long

    /**
     * Matches the row by the entity's primary key.
     */
    @Update
    suspend fun updateRecipe(recipe: RecipeEntity)

    /**
     * Null when no recipe has that id.
     */
    @Query("SELECT * FROM recipes WHERE id = :recipeId")
    suspend fun getRecipeById(recipeId: Int): RecipeEntity?

    @Query("DELETE FROM recipes WHERE id = :recipeId")
    suspend fun deleteRecipe(recipeId: Int)

    /**
     * Deletes each recipe that no food row points to; the IS NOT NULL filter matters because NOT
     * IN against a list containing NULL is never true, so any food with a null recipeId would
     * otherwise stop every deletion.
     */
    @Query("DELETE FROM recipes WHERE id NOT IN (SELECT recipeId FROM foods WHERE recipeId IS NOT NULL)")
    suspend fun cleanupOrphanedRecipes()

    /**
     * REPLACE lets an ingredient with an existing id overwrite that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertIngredient(ingredient: RecipeIngredientEntity): Long

    /**
     * Clears all ingredient rows of one recipe, for example before its list is written again.
     */
    @Query("DELETE FROM recipe_ingredients WHERE recipeId = :recipeId")
    suspend fun deleteIngredients(recipeId: Int)

    /**
     * The inner JOIN leaves out ingredients whose food row no longer exists; rows come back in
     * ingredient id order.
     */
    @Query(
        "SELECT i.foodId, f.name AS foodName, i.amountG, f.caloriesPer100g, f.carbsPer100g, " +
            "f.proteinPer100g, f.fatPer100g, f.saturatedFatPer100g, f.fiberPer100g " +
            "FROM recipe_ingredients i JOIN foods f ON f.id = i.foodId WHERE i.recipeId = :recipeId ORDER BY i.id"
    )
    suspend fun getIngredientsWithFood(recipeId: Int): List<RecipeIngredientWithFood>

    /**
     * DISTINCT lists a recipe once even if it holds the same food in several ingredient rows.
     */
    @Query(
        "SELECT DISTINCT r.name FROM recipes r JOIN recipe_ingredients i ON i.recipeId = r.id " +
            "WHERE i.foodId = :foodId ORDER BY r.name"
    )
    suspend fun getRecipeNamesUsingFood(foodId: Int): List<String>

    /**
     * Null when no food references the recipe; with several, LIMIT 1 returns one of them.
     */
    @Query("SELECT id FROM foods WHERE recipeId = :recipeId LIMIT 1")
    suspend fun getFoodIdForRecipe(recipeId: Int): Int?
}
