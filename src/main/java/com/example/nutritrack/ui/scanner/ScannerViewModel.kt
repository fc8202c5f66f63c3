package com.example.nutritrack.ui.scanner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.nutritrack.data.model.Food
import com.example.nutritrack.data.repository.FoodRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ScannerViewModel @Inject constructor(
    private val foodRepository: FoodRepository
) : ViewModel() {

    private val _state = MutableStateFlow<ScannerState>(ScannerState.Scanning)
    val state: StateFlow<ScannerState> = _state.asStateFlow()

    // Last barcode handed to a lookup; blocks repeated scans of the same item until reset or error
    private var lastScannedBarcode: String = ""
    private var currentMode: ScannerMode = ScannerMode.ADD_TO_DATABASE

    fun setMode(mode: ScannerMode) {
        currentMode = mode
    }

    /**
     * Starts product search when a valid barcode is scanned
     */
    fun onBarcodeDetected(barcode: String) {
        // Skip a repeated barcode and any scan while a lookup is still running
        if (barcode == lastScannedBarcode || _state.value is ScannerState.Loading) return

        // Recorded before the coroutine starts, so a repeat detection of the same barcode is
        // dropped at once, even before Loading is published.
        lastScannedBarcode = barcode

        viewModelScope.launch {
            try {
                _state.value = ScannerState.Loading

                // Any mode other than ADD_TO_DATABASE checks the local store first, then the
                // server, and ends in SaveToDbFirst instead of NotFound.
                if (currentMode == ScannerMode.ADD_TO_DATABASE) {
                    // Full lookup via the repository
                    val food = foodRepository.getFoodByBarcode(barcode)
                    if (food != null) {
                        _state.value = ScannerState.Found(food)
                    } else {
                        _state.value = ScannerState.NotFound(barcode)
                    }
                } else {
                    // Local lookup only
                    val localFood = foodRepository.getFoodByBarcodeLocalOnly(barcode)
                    if (localFood != null) {
                        _state.value = ScannerState.Found(localFood)
                    } else {
                        // Not found locally; try the server
                        val serverFood = foodRepository.getFoodByBarcodeServerOnly(barcode)
                        if (serverFood != null) {
                            _state.value = ScannerState.Found(serverFood)
                        } else {
                            // Prompt user to save to database first
                            _state.value = ScannerState.SaveToDbFirst(barcode)
                        }
                    }
                }
            } catch (e: Exception) {
                // Clearing the barcode lets the same item be scanned again after a failure;
                // otherwise the duplicate check would block it until resetScanner.
                lastScannedBarcode = ""
                // The fallback text is used only when the exception has no message.
                _state.value = ScannerState.Error(e.message ?: "Andmebaasi viga")
            }
        }
    }

    /**
     * Looks the barcode up again and publishes it as Found or NotFound.
     */
    fun saveAndLogToDiary(barcode: String) {
        viewModelScope.launch {
            try {
                _state.value = ScannerState.Loading
                // Always the full lookup, whatever currentMode is.
                val food = foodRepository.getFoodByBarcode(barcode)
                if (food != null) {
                    _state.value = ScannerState.Found(food)
                } else {
                    _state.value = ScannerState.NotFound(barcode)
                }
            } catch (e: Exception) {
                lastScannedBarcode = ""
                _state.value = ScannerState.Error(e.message ?: "Andmebaasi viga")
            }
        }
    }

    /**
     * Saves a manually entered food with sync and publishes it as Found.
     */
    fun saveManualFood(food: Food) {
        viewModelScope.launch {
            try {
                _state.value = ScannerState.Loading
                foodRepository.saveFoodWithSync(food)
                // Publishes the food passed in, not a copy read back from the repository.
                _state.value = ScannerState.Found(food)
            } catch (e: Exception) {
                lastScannedBarcode = ""
                _state.value = ScannerState.Error(e.message ?: "Salvestamine ebaõnnestus")
            }
        }
    }

    /**
     * Saves a food item via the repository; a failure is shown as Error.
     */
    fun saveToDatabase(food: Food) {
        viewModelScope.launch {
            try {
                // Leaves state untouched on success, so the screen keeps whatever it showed before.
                foodRepository.saveFood(food)
            } catch (e: Exception) {
                _state.value = ScannerState.Error(e.message ?: "Salvestamine ebaõnnestus")
            }
        }
    }

    /**
     * Clears the barcode so the item just handled can be scanned again.
     */
    fun resetScanner() {
        lastScannedBarcode = ""
        _state.value = ScannerState.Scanning
    }
}
