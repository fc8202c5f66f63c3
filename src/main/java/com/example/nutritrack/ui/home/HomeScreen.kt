/*
 * Home screen composed from HomeViewModel flows: user chips, a card for editing the server address
 * shown while offline, a card with the day's summary, and buttons that leave through callbacks to
 * the navigation host. Every user action either calls the view model (select user, save address)
 * or one of the four callbacks; the screen keeps no data beyond the address text being edited.
 */
package com.example.nutritrack.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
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
import androidx.compose.material3.TextButton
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
import com.example.nutritrack.ui.scanner.ScannerMode
import com.example.nutritrack.util.UserPreferences

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onOpenDatabase: () -> Unit,
    onSearch: () -> Unit,
    onSettings: () -> Unit,
    onScan: (ScannerMode) -> Unit,
    viewModel: HomeViewModel = hiltViewModel()
) {
    // User, summary and goals stay as State objects because they are handed to
    // HomeScreenColumnContent, which reads their values itself.
    val user = viewModel.selectedUser.collectAsState()
    val summary = viewModel.summary.collectAsState()
    val goals = viewModel.goals.collectAsState()
    val isOffline by viewModel.isOffline.collectAsState()
    val serverUrl by viewModel.serverUrl.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("NutriTrack") },
                actions = { IconButton(onClick = onSettings) { Icon(Icons.Default.Settings, "Seaded") } }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip for each entry of UserPreferences.USERS; a chip is selected when it
                // equals the current user, and a click passes that user to selectUser.
                UserPreferences.USERS.forEach { u ->
                    FilterChip(selected = u == user.value, onClick = { viewModel.selectUser(u) }, label = { Text(u) })
                }
            }
            // The card exists only while the view model reports offline; leaving that state drops
            // any unsaved edit.
            if (isOffline) {
                // Keyed on serverUrl, so when the saved address changes the field resets to it;
                // until then typing stays local.
                var urlText by remember(serverUrl) { mutableStateOf(serverUrl) }
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Server ei vasta, näed kohalikke andmeid")
                        OutlinedTextField(
                            value = urlText,
                            onValueChange = { urlText = it },
                            label = { Text("Serveri aadress") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                        // The field's text is passed unchanged to saveServerUrl.
                        TextButton(onClick = { viewModel.saveServerUrl(urlText) }) { Text("Salvesta aadress") }
                    }
                }
            }
            Card(modifier = Modifier.fillMaxWidth()) {
                HomeScreenColumnContent(user, summary, goals)
            }
            Button(onClick = onOpenDatabase, modifier = Modifier.fillMaxWidth()) { Text("Andmebaas") }
            Button(onClick = onSearch, modifier = Modifier.fillMaxWidth()) { Text("Otsi toitu") }
            // The two scan buttons differ only in the mode passed to onScan.
            Button(onClick = { onScan(ScannerMode.LOG_TO_DIARY) }, modifier = Modifier.fillMaxWidth()) {
                Text("Skaneeri päevikusse")
            }
            Button(onClick = { onScan(ScannerMode.ADD_TO_DATABASE) }, modifier = Modifier.fillMaxWidth()) {
                Text("Skaneeri andmebaasi")
            }
        }
    }
}
