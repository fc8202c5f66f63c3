/*
 * Defines the Room table "recipes", which holds each recipe's name and its finished weight in
 * grams.
 */
package com.example.nutritrack.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "recipes")
data class RecipeEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String,
    val finishedWeightG: Double
)
