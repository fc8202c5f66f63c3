/*
 * Barcode screen driven by ScannerViewModel's state, with one branch for each state: scanning,
 * loading, found, not found, must-save-first and error. The mode is handed to the view model on
 * entry and also decides the title and whether a found food can be saved straight to the database.
 * A found food leaves through onFoodSelected to the host, while a barcode with no product shows a
 * form for entering its values by hand. Every "scan again" action calls resetScanner so the view
 * model returns to scanning.
 */
package com.example.nutritrack.ui.scanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.nutritrack.data.model.Food
import com.example.nutritrack.stubs.BarcodeScannerStandIn
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScannerScreen(
    mode: ScannerMode,
    onFoodSelected: (Food) -> Unit,
    onBack: () -> Unit,
    viewModel: ScannerViewModel = hiltViewModel()
) {
    // Keyed on mode, so setMode runs on the first composition and again only when the mode
    // changes, not on every recomposition.
    LaunchedEffect(mode) { viewModel.setMode(mode) }
    val state by viewModel.state.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (mode == ScannerMode.ADD_TO_DATABASE) "Lisa andmebaasi" else "Skaneeri") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Tagasi") }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Copying the delegated state into a local val lets the is-branches smart-cast it.
            when (val s = state) {
                // The scanning view reports each detected barcode to onBarcodeDetected, which
                // moves the state on.
                ScannerState.Scanning -> BarcodeScannerStandIn(onBarcodeDetected = viewModel::onBarcodeDetected)
                ScannerState.Loading -> {
                    CircularProgressIndicator()
                    Text("Otsin toodet...")
                }
                is ScannerState.Found -> {
                    val food = s.food
                    Text(food.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    Text(
                        "100g: ${food.caloriesPer100g.roundToInt()} kcal | V: ${food.proteinPer100g.roundToInt()}g | " +
                            "S: ${food.carbsPer100g.roundToInt()}g | R: ${food.fatPer100g.roundToInt()}g"
                    )
                    // Offered in both modes; it hands the food to the host, which opens its detail
                    // screen.
                    Button(onClick = { onFoodSelected(food) }, modifier = Modifier.fillMaxWidth()) { Text("Lisa päevikusse") }
                    if (mode == ScannerMode.ADD_TO_DATABASE) {
                        // Shown only in ADD_TO_DATABASE mode: one click saves the shown food and
                        // returns to scanning for the next item.
                        OutlinedButton(
                            onClick = { viewModel.saveToDatabase(food); viewModel.resetScanner() },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Salvesta ja skaneeri järgmine") }
                    }
                }
                is ScannerState.NotFound -> ManualFoodForm(s.barcode, viewModel::saveManualFood, viewModel::resetScanner)
                is ScannerState.SaveToDbFirst -> {
                    // In this state the barcode's product has to be stored in the database before
                    // it can be logged.
                    Text("Toodet ${s.barcode} pole andmebaasis. Salvesta see enne andmebaasi.")
                    // Passes the barcode held in the state to saveAndLogToDiary.
                    Button(onClick = { viewModel.saveAndLogToDiary(s.barcode) }) { Text("Salvesta andmebaasi") }
                }
                is ScannerState.Error -> {
                    // The message comes from the state; the button returns to scanning.
                    Text(s.message, color = MaterialTheme.colorScheme.error)
                    Button(onClick = viewModel::resetScanner) { Text("Skaneeri uuesti") }
                }
            }
        }
    }
}

/** The food by hand, per 100 g; saving needs a name and the kcal. */
@Composable
private fun ManualFoodForm(barcode: String, onSave: (Food) -> Unit, onRescan: () -> Unit) {
    // Index i means the same field in labels, values and number(i): 0 is the name, 1 to 6 are
    // calories, carbs, protein, fat, saturated fat and fiber, as the Food built below reads them,
    // so reordering labels means reordering those reads.
    val labels = listOf("Nimi", "Kalorid (kcal)", "Süsivesikud (g)", "Valk (g)", "Rasv (g)", "Küll. rasv (g)", "Kiudained (g)")
    // One text state per label, remembered per barcode, so a new barcode clears every field.
    val values = remember(barcode) { labels.map { mutableStateOf("") } }
    // A comma counts as the decimal point; blank or unparsable text gives null.
    fun number(i: Int) = values[i].value.replace(',', '.').toDoubleOrNull()
    Text("Toodet $barcode ei leitud. Sisesta andmed 100 g kohta.")
    labels.forEachIndexed { i, label ->
        OutlinedTextField(
            value = values[i].value,
            onValueChange = { values[i].value = it },
            label = { Text(label) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
    }
    // Enabled only with a non-blank name and parsable calories, so number(1)!! has a value on
    // click; the name is trimmed and every other blank nutrient becomes 0.0, so fat "3,2" gives
    // 3.2 and an empty carbs field gives 0.0.
    Button(
        onClick = {
            onSave(
                Food(
                    barcode = barcode, name = values[0].value.trim(), caloriesPer100g = number(1)!!,
                    carbsPer100g = number(2) ?: 0.0, proteinPer100g = number(3) ?: 0.0, fatPer100g = number(4) ?: 0.0,
                    saturatedFatPer100g = number(5) ?: 0.0, fiberPer100g = number(6) ?: 0.0
                )
            )
        },
        enabled = values[0].value.isNotBlank() && number(1) != null,
        modifier = Modifier.fillMaxWidth()
    ) { Text("Salvesta") }
    // Rescanning discards the typed values.
    OutlinedButton(onClick = onRescan, modifier = Modifier.fillMaxWidth()) { Text("Skaneeri uuesti") }
}
