package com.example.nutritrack.data.local.entities

import com.example.nutritrack.data.model.MealLog

/**
 * serverId and isDeleted are not carried into MealLog.
 */
fun MealLogEntity.toMealLog(): MealLog = MealLog(
    id = id, user = user, date = date, foodName = foodName,
    amountGrams = amountGrams, calories = calories, carbs = carbs,
    protein = protein, fat = fat, saturatedFat = saturatedFat,
    fiber = fiber, createdAt = createdAt
)

/**
 * isDeleted is always false here; serverId defaults to 0 unless given.
 */
fun MealLog.toEntity(serverId: Int = 0): MealLogEntity =
    MealLogEntity(
        id = id, user = user, date = date, foodName = foodName,
        amountGrams = amountGrams, calories = calories, carbs = carbs,
        protein = protein, fat = fat, saturatedFat = saturatedFat,
        fiber = fiber, serverId = serverId, createdAt = createdAt
    )
