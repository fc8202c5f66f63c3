/*
 * Records an amount of a food as a meal log for the currently selected user and today's date, then
 * raises a flag the screen can observe. saveLog reads the user once, scales each nutrient by the
 * grams, stores the log and only then sets saved; resetSaved lowers the flag again.
 */
package com.example.nutritrack.ui.fooddetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.nutritrack.data.model.Food
import com.example.nutritrack.data.model.MealLog
import com.example.nutritrack.data.repository.MealLogRepository
import com.example.nutritrack.util.UserPreferences
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.LocalDate
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@HiltViewModel
class FoodDetailViewModel @Inject constructor(
    private val mealLogRepository: MealLogRepository,
    private val userPreferences: UserPreferences
) : ViewModel() {

    private val _saved = MutableStateFlow(false)
    val saved: StateFlow<Boolean> = _saved.asStateFlow()

    fun saveLog(food: Food, grams: Double) {
        viewModelScope.launch {
            // first() takes the current value and stops collecting, so the log belongs to whoever
            // is selected at the moment of saving.
            val user = userPreferences.selectedUser.first()
            val log = MealLog(
                user = user,
                date = LocalDate.now().toString(),
                foodName = food.name,
                amountGrams = grams,
                calories = food.calculateCalories(grams),
                carbs = food.calculateCarbs(grams),
                protein = food.calculateProtein(grams),
                fat = food.calculateFat(grams),
                saturatedFat = food.calculateSaturatedFat(grams),
                fiber = food.calculateFiber(grams)
            )
            mealLogRepository.addLog(log)
            // Set only after addLog returns, so if addLog throws, the flag stays false.
            _saved.value = true
        }
    }

    /**
     * A StateFlow ignores a value equal to its current one, so the flag must be reset before a
     * later save can emit true again.
     */
    fun resetSaved() { _saved.value = false }
}
