/*
 * Defines the two scan purposes and the states a scanner screen can show: scanning, loading, a
 * found food, an unknown barcode or an error.
 */
package com.example.nutritrack.ui.scanner

import com.example.nutritrack.data.model.Food

enum class ScannerMode { ADD_TO_DATABASE, LOG_TO_DIARY }

sealed interface ScannerState {
    data object Scanning : ScannerState
    data object Loading : ScannerState
    data class Found(val food: Food) : ScannerState
    data class NotFound(val barcode: String) : ScannerState
    data class SaveToDbFirst(val barcode: String) : ScannerState
    data class Error(val message: String) : ScannerState
}
