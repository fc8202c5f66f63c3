/*
 * Shows one food's per-100 g nutrient values and lets the user pick a gram amount, either by
 * typing or with preset chips. It previews the totals for that amount and saves a log entry
 * through FoodDetailViewModel. The typed text is the only local state; the numeric grams value is
 * derived from it again on each recomposition and drives chip selection, the preview card and
 * whether saving is enabled. Saving is a round trip: the button calls saveLog, the view model's
 * saved flow becomes true, and a LaunchedEffect reacts by showing a toast, clearing the flag and
 * calling onSaved. NutrientCell is a small helper that stacks a value above its label.
 */
package com.example.nutritrack.ui.fooddetail

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.nutritrack.data.model.Food
import kotlin.math.roundToInt

/**
 * Toit lisatakse fikseeritud koguse järgi (grammid) — kasutaja
 * ei vali toitude vahel, vaid määrab grammised.
 * Salvestamise järel kuvatakse lühike teade ja kutsutakse onSaved.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FoodDetailScreen(
    food: Food,
    onSaved: () -> Unit,
    onBack: () -> Unit,
    viewModel: FoodDetailViewModel = hiltViewModel()
) {
    // Grammid algavad 100-st, kuid saab muuta.
    var gramsText by remember { mutableStateOf("100") }
    // Text that does not parse, such as an empty field or "1.2.3" (the input filter lets several
    // dots through), becomes 0.0, which hides the preview card and disables the save button.
    val grams = gramsText.toDoubleOrNull() ?: 0.0
    // Collecting as state makes the screen recompose whenever the view model emits, and the value
    // also serves as the LaunchedEffect key below.
    val saved by viewModel.saved.collectAsState()
    // Read once here so the keyboard Done action and the preset chips can both clear focus and
    // dismiss the keyboard.
    val focusManager = LocalFocusManager.current
    val context = LocalContext.current

    // Kui toit salvestatud, näita lühikest teadet, lähtesta olek
    // ning teata salvestamisest.
    LaunchedEffect(saved) {
        // The effect restarts on every change of saved, including the change back to false after
        // resetSaved, so only the true case may act.
        if (saved) {
            Toast.makeText(context, "Lisatud päevikusse", Toast.LENGTH_SHORT).show()
            // Clearing the flag before onSaved keeps a value that is still true from showing the
            // toast and calling onSaved again if this effect restarts.
            viewModel.resetSaved()
            onSaved()
        }
    }

    // Content padding from the Scaffold is applied first, then the screen margin; imePadding and
    // vertical scrolling keep the field and button reachable while the keyboard is open.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(food.name, maxLines = 1) },
                navigationIcon = {
                    IconButton(
                        onClick = { onBack() },
                        content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Tagasi") }
                    )
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .imePadding()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Toitu infookakas
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(food.name, fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge)
                    // The cells below always show per-100 g figures, whatever amount is entered;
                    // the amount-specific totals appear only in the preview card.
                    Text("100 g",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                    // Makrotoitained riba kujul
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly
                    ) {
                        // Values are shown with toString and are not rounded, so they appear with
                        // whatever precision the Food fields hold.
                        NutrientCell("Kalor.", food.caloriesPer100g.toString())
                        NutrientCell("Valk (g)", food.proteinPer100g.toString())
                        NutrientCell("Rasvad (g)", food.fatPer100g.toString())
                        NutrientCell("Süsivesik.", food.carbsPer100g.toString())
                    }
                }
            }

            // Grammised + eelvaade
            OutlinedTextField(
                // editor state'i uuendus — filtreerime alles sisestuse sisu
                value = gramsText,
                onValueChange = { newText ->
                    gramsText = newText.filter { it.isDigit() || it == '.' }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Grammised") },
                suffix = { Text("g") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = { focusManager.clearFocus() }
                ),
                singleLine = true
            )

            // Kiirseerid population pre-set grammides jaoks (50 / 100 / 150 / 200 g)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A chip counts as selected when the rounded amount equals its preset; for example
                // "99.6" rounds to 100 and selects the 100 g chip, while 0 or unparseable text
                // selects none.
                for (preset in listOf(50, 100, 150, 200)) {
                    // Tapping a chip replaces the typed text, so grams, the preview and the
                    // selected chip all update on the next recomposition.
                    FilterChip(
                        selected = grams.roundToInt() == preset,
                        onClick = {
                            gramsText = preset.toString()
                            focusManager.clearFocus()
                        },
                        label = { Text("${preset} g") }
                    )
                }
            }

            // Kontrollväärtus — mitu kcal/valku jms need grammid kokku annavad
            if (grams > 0) {
                // The preview is composed only for a positive amount, so FoodDetailNutrition is
                // never handed zero grams.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer
                    )
                ) {
                    // The parsed grams and the whole food are passed on, and the totals are
                    // computed from them there.
                    FoodDetailNutrition(grams, food)
                }
            }

            // Salvesta-nupp
            Button(
                onClick = {
                    if (grams > 0) viewModel.saveLog(food, grams)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = grams > 0
            ) {
                // The button is disabled unless grams is positive, and onClick checks again before
                // calling saveLog.
                Text("Salvesta")
            }
        }
    }
}

/**
 * A single macro column with the value above its label, centred, used four times in the row of
 * per-100 g figures.
 */
@Composable
internal fun NutrientCell(label: String, value: String) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // The value gets the heavier weight and larger style so that the number stands out from
        // its dimmer label.
        Text(value, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
    }
}
