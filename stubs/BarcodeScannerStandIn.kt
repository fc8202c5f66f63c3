/*
 * Stand-in for the camera's barcode reader, a device that this machine lacks: where the scanner
 * screen would show the camera preview, the user types the barcode and hands it on.
 */
package com.example.nutritrack.stubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun BarcodeScannerStandIn(onBarcodeDetected: (String) -> Unit) {
    var barcode by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = barcode,
            onValueChange = { barcode = it.filter(Char::isDigit) },
            label = { Text("Triipkood") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Button(onClick = { onBarcodeDetected(barcode) }, enabled = barcode.isNotEmpty()) { Text("Otsi koodi") }
    }
}
