/*
 * Stores one recipe ingredient as a Room row, holding a recipe id, a food id and an amount in
 * grams.
 */
package com.example.nutritrack.data.local.entities

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a recipe cascades to its ingredient rows, but foodId is only indexed and has no foreign
 * key.
 */
@Entity(
    tableName = "recipe_ingredients",
    foreignKeys = [ForeignKey(
        entity = RecipeEntity::class, parentColumns = ["id"], childColumns = ["recipeId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("recipeId"), Index("foodId")]
)
data class RecipeIngredientEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val recipeId: Int,
    val foodId: Int,
    val amountG: Double
)
