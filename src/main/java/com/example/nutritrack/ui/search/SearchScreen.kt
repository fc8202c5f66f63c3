/*
 * Shows a search field, a progress bar while loading, and a clickable list of foods, all read from
 * the view model's flows. Typing writes the text straight into the view model's query, and its
 * results and loading flag come back as recomposed state. Picking a row hands the Food to the
 * caller through onFoodSelected, and the back arrow calls onBack. The screen keeps no state of its
 * own.
 */
package com.example.nutritrack.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.nutritrack.data.model.Food
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    onFoodSelected: (Food) -> Unit,
    onBack: () -> Unit,
    viewModel: SearchViewModel = hiltViewModel()
) {
    // collectAsState turns each flow into Compose state, so a new query, result list or loading
    // flag recomposes the screen.
    val query by viewModel.query.collectAsState()
    val results by viewModel.results.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Otsi toitu") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Tagasi") }
                }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // The field has no local state: each keystroke sets the view model's query flow, and
            // the value shown comes back from that flow.
            OutlinedTextField(
                value = query,
                onValueChange = { viewModel.query.value = it },
                label = { Text("Nimi või triipkood") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(16.dp)
            )
            // The bar sits above the list and appears only while isLoading is true.
            if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            LazyColumn {
                // Calories are rounded to the nearest whole number, so 370.6 shows as "371 kcal /
                // 100 g".
                items(results) { food ->
                    ListItem(
                        headlineContent = { Text(food.name) },
                        supportingContent = { Text("${food.caloriesPer100g.roundToInt()} kcal / 100 g") },
                        modifier = Modifier.clickable { onFoodSelected(food) }
                    )
                }
            }
        }
    }
}
