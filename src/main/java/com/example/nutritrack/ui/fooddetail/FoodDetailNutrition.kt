/*
 * Renders a padded column showing the nutrients contained in a given gram weight of a food. A bold
 * heading shows the rounded weight, followed by two full-width rows of evenly spaced labelled
 * cells: four in the first and two in the second. Each value is obtained by passing the same grams
 * to the matching calculate method on the food.
 */
package com.example.nutritrack.ui.fooddetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.nutritrack.data.model.Food
import kotlin.math.roundToInt

@Composable
fun FoodDetailNutrition(grams: Double, food: Food)
{
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // roundToInt rounds to the nearest whole gram, so 149.6 shows as 150; a NaN weight throws
        // instead.
        Text(
            text = "${grams.roundToInt()}g sisaldab:",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly
        )
        {
            // Calories are shown as a whole number, while every other nutrient keeps one decimal
            // place.
            NutrientCell("Kalorid", "${food.calculateCalories(grams).roundToInt()} kcal")
            // The %.1f format follows the default locale, so 2.46 appears as 2.5 or 2,5.
            NutrientCell("Valk", "${String.format("%.1f", food.calculateProtein(grams))} g")
            NutrientCell("Süsiv.", "${String.format("%.1f", food.calculateCarbs(grams))} g")
            NutrientCell("Küll.r", "${String.format("%.1f", food.calculateSaturatedFat(grams))} g")
        }
        // The remaining two nutrients share this second row, spaced evenly across the full width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly
        )
        {
            NutrientCell("Rasv", "${String.format("%.1f", food.calculateFat(grams))} g")
            NutrientCell("Kiud", "${String.format("%.1f", food.calculateFiber(grams))} g")
        }
    }
}
