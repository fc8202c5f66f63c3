/*
 * Renders a daily nutrition summary card inside a column: a header row with a fixed title, the
 * user string and a chevron icon, then four goal rows, two rounded extra-nutrient items and an
 * optional entry count. All data comes from three Compose State objects read through .value during
 * composition, so a change to any of them recomposes this content. Each goal row pairs one total
 * from the summary with the matching field of the goals object and a unit string.
 */
package com.example.nutritrack.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.nutritrack.data.model.DailySummary
import com.example.nutritrack.data.model.NutritionGoals
import kotlin.math.roundToInt

@Composable
fun ColumnScope.HomeScreenColumnContent(
    userState: State<String>,
    summaryState: State<DailySummary>,
    goalsState: State<NutritionGoals>
) {
    // Inner column adds 16dp padding on every side and puts 8dp between each child, so the header,
    // the four goal rows, the macro row and the count line stay evenly spaced.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // SpaceBetween places the title and user group at the start edge and the chevron at the
        // end edge of the full width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = "Täna",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                // Reading userState.value here makes the header text follow each new value of that
                // state.
                Text(
                    text = userState.value,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // No click handler is attached here, so the chevron alone triggers nothing.
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = "Vaata detaile",
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // The row order here sets the display order, and each call must pair the same nutrient in
        // summary and goals.
        GoalProgressRow(
            label = "Kalorid",
            value = summaryState.value.totalCalories,
            goal = goalsState.value.calories,
            unit = "kcal"
        )
        GoalProgressRow(
            label = "Valk",
            value = summaryState.value.totalProtein,
            goal = goalsState.value.protein,
            unit = "g"
        )
        GoalProgressRow(
            label = "Süsivesikud",
            value = summaryState.value.totalCarbs,
            goal = goalsState.value.carbs,
            unit = "g"
        )
        GoalProgressRow(
            label = "Rasv",
            value = summaryState.value.totalFat,
            goal = goalsState.value.fat,
            unit = "g"
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Values are rounded to whole grams: 12.5 becomes 13 and 12.4 becomes 12; a NaN total
            // would make roundToInt throw.
            MacroItem("Küll. rasv", "${summaryState.value.totalSaturatedFat.roundToInt()} g")
            MacroItem("Kiudained", "${summaryState.value.totalFiber.roundToInt()} g")
        }

        // With zero entries the count line is left out entirely, so an empty day never shows a "0"
        // count.
        if (summaryState.value.entryCount > 0) {
            Text(
                text = "${summaryState.value.entryCount} toidukirjet",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
