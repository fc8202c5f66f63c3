package com.example.nutritrack.data.local.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index leads with date, so queries filtering by date alone, or date and serverId, can use it.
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
