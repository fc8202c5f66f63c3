/*
 * Recipe editor for a new or an existing recipe: name, finished weight, ingredient list, computed
 * per-100 g values, save, and an ingredient search. The text fields write straight into the view
 * model's MutableStateFlows, which the screen collects back, so the view model holds all form
 * state. Picking a search result opens a grams dialog whose confirm button adds the ingredient.
 * Saving is started with saveRecipe and its outcome comes back through saveResult: success calls
 * onSaved, failure shows an error line.
 */
package com.example.nutritrack.ui.recipe

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.nutritrack.data.model.Food
import kotlin.math.roundToInt

/** A new recipe when recipeId is null, otherwise that recipe loaded for editing. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecipeBuilderScreen(
    recipeId: Int?,
    onSaved: () -> Unit,
    onBack: () -> Unit,
    viewModel: RecipeBuilderViewModel = hiltViewModel()
) {
    val name by viewModel.recipeName.collectAsState()
    // Raw text as typed; the screen does not parse it.
    val weight by viewModel.finishedWeightInput.collectAsState()
    val ingredients by viewModel.ingredients.collectAsState()
    val searchQuery by viewModel.ingredientSearchQuery.collectAsState()
    val searchResults by viewModel.ingredientSearchResults.collectAsState()
    val nutrition by viewModel.calculatedNutrition.collectAsState()
    val saveEnabled by viewModel.isSaveEnabled.collectAsState()
    // Set only on a failed save and never cleared while the screen lives.
    var saveFailed by remember { mutableStateOf(false) }
    // The food whose grams dialog is open; null means no dialog.
    var pickedFood by remember { mutableStateOf<Food?>(null) }

    // Runs on the first composition and again only if recipeId changes; for null nothing is
    // loaded.
    LaunchedEffect(recipeId) { recipeId?.let(viewModel::loadForEdit) }
    // Started once and collected for the screen's whole life, so each save outcome is handled
    // exactly once: true calls onSaved, false shows the error.
    LaunchedEffect(Unit) {
        viewModel.saveResult.collect { ok -> if (ok) onSaved() else saveFailed = true }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (recipeId == null) "Uus retsept" else "Muuda retsepti") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Tagasi") }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Typing assigns the flow directly, and the collected name above feeds the field back.
            OutlinedTextField(name, { viewModel.recipeName.value = it }, Modifier.fillMaxWidth(),
                label = { Text("Retsepti nimi") }, singleLine = true)
            OutlinedTextField(weight, { viewModel.finishedWeightInput.value = it }, Modifier.fillMaxWidth(),
                label = { Text("Valmis kaal (g)") }, singleLine = true)

            Text("Koostisosad", style = MaterialTheme.typography.titleMedium)
            // Removal is by list position, the index this row had when it was drawn.
            ingredients.forEachIndexed { index, item ->
                ListItem(
                    headlineContent = { Text(item.foodName) },
                    supportingContent = { Text("${item.amountG.roundToInt()} g") },
                    trailingContent = {
                        IconButton(onClick = { viewModel.removeIngredient(index) }) { Icon(Icons.Default.Delete, "Eemalda") }
                    }
                )
            }
            // Hidden while the view model has no result; values are rounded, so 123.6 kcal shows
            // as 124, and the letter labels stand for protein, carbs and fat in that order.
            nutrition?.let { n ->
                Text(
                    "100 g: ${n.calories.roundToInt()} kcal | V: ${n.protein.roundToInt()}g | " +
                        "S: ${n.carbs.roundToInt()}g | R: ${n.fat.roundToInt()}g",
                    style = MaterialTheme.typography.titleSmall
                )
            }
            if (saveFailed) Text("Salvestamine ebaõnnestus", color = MaterialTheme.colorScheme.error)
            // The enabled flag comes from the view model; the button only starts the save.
            Button(onClick = viewModel::saveRecipe, enabled = saveEnabled, modifier = Modifier.fillMaxWidth()) {
                Text("Salvesta")
            }

            OutlinedTextField(searchQuery, { viewModel.ingredientSearchQuery.value = it }, Modifier.fillMaxWidth(),
                label = { Text("Lisa koostisosa") }, singleLine = true)
            // A click opens the grams dialog rather than adding the food at once.
            searchResults.forEach { food ->
                ListItem(
                    headlineContent = { Text(food.name) },
                    supportingContent = { Text("${food.caloriesPer100g.roundToInt()} kcal / 100 g") },
                    modifier = Modifier.clickable { pickedFood = food }
                )
            }
        }
    }

    // Drawn outside the Scaffold and only while a food is picked; dismissing clears the pick.
    pickedFood?.let { food ->
        var gramsText by remember(food) { mutableStateOf("100") }
        // A comma is accepted as the decimal separator: "12,5" gives 12.5, and text that does not
        // parse gives null.
        val grams = gramsText.replace(',', '.').toDoubleOrNull()
        // The confirm button is enabled only when grams is non-null and above 0, so grams!! always
        // has a value when clicked.
        AlertDialog(
            onDismissRequest = { pickedFood = null },
            title = { Text(food.name) },
            text = {
                OutlinedTextField(gramsText, { gramsText = it }, label = { Text("Kogus (g)") }, singleLine = true)
            },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.addIngredient(food, grams!!); pickedFood = null },
                    enabled = grams != null && grams > 0
                ) { Text("Lisa") }
            },
            dismissButton = { TextButton(onClick = { pickedFood = null }) { Text("Loobu") } }
        )
    }
}
