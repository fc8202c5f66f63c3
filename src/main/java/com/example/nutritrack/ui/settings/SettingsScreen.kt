/*
 * Edits the server URL, the API key and the selected user's four nutrition goals, and each has its
 * own save button that calls the view model. Every field edits a local copy seeded from a
 * view-model flow. Saving hands the text to the view model, and when the flow then emits a new
 * value, the remembered copies are rebuilt from it. The goal fields are parsed on each
 * recomposition, and the goal button stays disabled until all four parse.
 */
package com.example.nutritrack.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.nutritrack.data.model.NutritionGoals

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit, viewModel: SettingsViewModel = hiltViewModel()) {
    val user by viewModel.selectedUser.collectAsState()
    val serverUrl by viewModel.serverUrl.collectAsState()
    val apiKey by viewModel.apiKey.collectAsState()
    val goals by viewModel.goals.collectAsState()

    // Keyed on the stored value, so when serverUrl or apiKey emits a new value the field resets to
    // it and any unsaved edit is dropped.
    var urlText by remember(serverUrl) { mutableStateOf(serverUrl) }
    var keyText by remember(apiKey) { mutableStateOf(apiKey) }
    // Four text states in the fixed order calories, protein, carbs, fat. The labels below and the
    // save button's destructuring rely on this order. A new goals value rebuilds all four, and a
    // Double goal of 2000.0 shows as "2000.0".
    val goalTexts = remember(goals) {
        listOf(goals.calories, goals.protein, goals.carbs, goals.fat).map { mutableStateOf(it.toString()) }
    }
    // Commas are read as decimal points, so "12,5" gives 12.5; text that is empty or not a number
    // gives null.
    val goalNumbers = goalTexts.map { it.value.replace(',', '.').toDoubleOrNull() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Seaded") },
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
            OutlinedTextField(urlText, { urlText = it }, Modifier.fillMaxWidth(), label = { Text("Serveri aadress") }, singleLine = true)
            Button(onClick = { viewModel.saveServerUrl(urlText) }) { Text("Salvesta aadress") }
            OutlinedTextField(keyText, { keyText = it }, Modifier.fillMaxWidth(), label = { Text("API võti") }, singleLine = true)
            Button(onClick = { viewModel.saveApiKey(keyText) }) { Text("Salvesta võti") }

            Text("Eesmärgid: $user", style = MaterialTheme.typography.titleMedium)
            // The index i ties each label to the goal text at the same position in goalTexts.
            listOf("Kalorid (kcal)", "Valk (g)", "Süsivesikud (g)", "Rasv (g)").forEachIndexed { i, label ->
                OutlinedTextField(
                    goalTexts[i].value, { goalTexts[i].value = it }, Modifier.fillMaxWidth(),
                    label = { Text(label) }, singleLine = true
                )
            }
            // Enabled only when all four numbers parse, which is what makes the non-null
            // assertions in onClick hold.
            Button(
                onClick = {
                    val (calories, protein, carbs, fat) = goalNumbers.map { it!! }
                    viewModel.saveGoals(NutritionGoals(calories, protein, carbs, fat))
                },
                enabled = goalNumbers.all { it != null }
            ) { Text("Salvesta eesmärgid") }
        }
    }
}
