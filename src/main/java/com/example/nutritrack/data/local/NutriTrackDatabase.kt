/*
 * Room database holding foods, meal logs, recipes and recipe ingredients, at schema version 1 with
 * no exported schema, and handing out one DAO for each area.
 */
package com.example.nutritrack.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.example.nutritrack.data.local.entities.FoodEntity
import com.example.nutritrack.data.local.entities.MealLogEntity
import com.example.nutritrack.data.local.entities.RecipeEntity
import com.example.nutritrack.data.local.entities.RecipeIngredientEntity

@Database(
    entities = [FoodEntity::class, MealLogEntity::class, RecipeEntity::class, RecipeIngredientEntity::class],
    version = 1,
    exportSchema = false
)
/**
 * Room generates the implementation; AppModule builds a single instance and derives the DAOs from
 * it.
 */
abstract class NutriTrackDatabase : RoomDatabase() {
    abstract fun foodDao(): FoodDao
    abstract fun mealLogDao(): MealLogDao
    abstract fun recipeDao(): RecipeDao
}
