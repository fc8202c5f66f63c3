/*
 * Defines the Room table "logs" of eaten portions and their nutrient totals, with converters to
 * and from MealLog. toMealLog drops serverId and isDeleted. toEntity sets serverId from a
 * parameter that defaults to 0, and leaves isDeleted at its default of false.
 */
package com.example.nutritrack.data.local.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.example.nutritrack.data.model.MealLog

/**
 * The composite index serves queries that filter on date first and then on serverId.
 */
@Entity(
    tableName = "logs",
    indices = [Index(value = ["date", "serverId"])]
)
data class MealLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val user: String,
    val date: String,
    val foodName: String,
    val amountGrams: Double,
    val calories: Double,
    val carbs: Double,
    val protein: Double,
    val fat: Double,
    val saturatedFat: Double = 0.0,
    val fiber: Double = 0.0,
    val serverId: Int = 0,
    val createdAt: String = "",
    val isDeleted: Boolean = false
)

fun MealLogEntity.toMealLog(): MealLog = MealLog(
    id = id, user = user, date = date, foodName = foodName,
    amountGrams = amountGrams, calories = calories, carbs = carbs,
    protein = protein, fat = fat, saturatedFat = saturatedFat,
    fiber = fiber, createdAt = createdAt
)

/**
 * isDeleted is not passed here, so every entity built by this function has isDeleted false.
 */
fun MealLog.toEntity(serverId: Int = 0): MealLogEntity =
    MealLogEntity(
        id = id, user = user, date = date, foodName = foodName,
        amountGrams = amountGrams, calories = calories, carbs = carbs,
        protein = protein, fat = fat, saturatedFat = saturatedFat,
        fiber = fiber, serverId = serverId, createdAt = createdAt
    )
