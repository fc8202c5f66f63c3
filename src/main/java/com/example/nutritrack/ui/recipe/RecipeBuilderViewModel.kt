/*
 * Backs a recipe editor by holding the recipe name, the finished-weight text and the ingredient
 * list as state flows, and deriving food search results, per-100 g nutrition and a save-enabled
 * flag from them. Ingredients enter through addIngredient or loadForEdit, and their per-100 g
 * nutrients are copied into each list entry so the totals can be computed without further lookups.
 * loadForEdit must finish before saveRecipe for the save to become an update rather than an
 * insert. Each save reports success or failure once through saveResult.
 */
package com.example.nutritrack.ui.recipe

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.nutritrack.data.model.Food
import com.example.nutritrack.data.model.NutritionPer100g
import com.example.nutritrack.data.repository.FoodRepository
import com.example.nutritrack.data.repository.RecipeIngredientInput
import com.example.nutritrack.data.repository.RecipeRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.math.BigDecimal
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class RecipeBuilderViewModel @Inject constructor(
    private val recipeRepository: RecipeRepository,
    private val foodRepository: FoodRepository
) : ViewModel() {

    /**
     * Stays null for a new recipe and is set only by loadForEdit after the recipe is found;
     * saveRecipe uses it to choose between update and insert.
     */
    private var editingRecipeId: Int? = null
    val recipeName = MutableStateFlow("")
    val finishedWeightInput = MutableStateFlow("")

    private val _ingredients = MutableStateFlow<List<RecipeIngredientUiState>>(emptyList())
    val ingredients: StateFlow<List<RecipeIngredientUiState>> = _ingredients.asStateFlow()
    /**
     * With no replay, a result emitted while nothing is collecting is not kept.
     */
    private val _saveResult = MutableSharedFlow<Boolean>()
    val saveResult: SharedFlow<Boolean> = _saveResult.asSharedFlow()

    val ingredientSearchQuery = MutableStateFlow("")

    /**
     * A blank query lists the first 30 foods; otherwise it does a case-insensitive substring
     * match, also capped at 30. WhileSubscribed(5_000) keeps the upstream running for 5 s after
     * the last subscriber leaves.
     */
    val ingredientSearchResults: StateFlow<List<Food>> = combine(
        ingredientSearchQuery,
        foodRepository.getAllFoodsFlow()
    ) { query, foods ->
        if (query.isBlank()) foods.take(30) else foods.filter {
            it.name.contains(query, ignoreCase = true)
        }.take(30)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Sums each nutrient over all ingredients and scales it to 100 g of the finished weight.
    val calculatedNutrition: StateFlow<NutritionPer100g?> = combine(
        _ingredients,
        finishedWeightInput
    ) { items, weightStr ->
        val weight = weightStr.toDoubleOrNull() ?: return@combine null
        // This check also prevents division by zero. Example: one ingredient of 200 g at 100
        // kcal/100 g gives 200 kcal; with a finished weight of 400 g, that is 200 / 400 × 100 = 50
        // kcal per 100 g.
        if (items.isEmpty() || weight <= 0.0) return@combine null
        NutritionPer100g(
            calories = items.sumOf { it.caloriesPer100g * it.amountG / 100.0 } / weight * 100.0,
            carbs = items.sumOf { it.carbsPer100g * it.amountG / 100.0 } / weight * 100.0,
            protein = items.sumOf { it.proteinPer100g * it.amountG / 100.0 } / weight * 100.0,
            fat = items.sumOf { it.fatPer100g * it.amountG / 100.0 } / weight * 100.0,
            saturatedFat = items.sumOf { it.saturatedFatPer100g * it.amountG / 100.0 } / weight * 100.0,
            fiber = items.sumOf { it.fiberPer100g * it.amountG / 100.0 } / weight * 100.0
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * A weight that fails to parse counts as 0, so it disables saving just like an empty name or
     * an empty list.
     */
    val isSaveEnabled: StateFlow<Boolean> = combine(
        _ingredients, recipeName, finishedWeightInput
    ) { items, name, weightStr ->
        name.isNotBlank() && (weightStr.toDoubleOrNull() ?: 0.0) > 0 && items.isNotEmpty()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    fun addIngredient(food: Food, amountG: Double) {
        // Appends a new list so the StateFlow emits. Adding the same food twice creates two
        // separate entries.
        _ingredients.value = _ingredients.value + RecipeIngredientUiState(
            foodId = food.id, foodName = food.name, amountG = amountG,
            caloriesPer100g = food.caloriesPer100g, carbsPer100g = food.carbsPer100g,
            proteinPer100g = food.proteinPer100g, fatPer100g = food.fatPer100g,
            saturatedFatPer100g = food.saturatedFatPer100g, fiberPer100g = food.fiberPer100g
        )
    }

    fun removeIngredient(index: Int) {
        // An index outside the list makes removeAt throw IndexOutOfBoundsException.
        _ingredients.value = _ingredients.value.toMutableList().also { it.removeAt(index) }
    }

    fun loadForEdit(recipeId: Int) {
        viewModelScope.launch {
            // For an unknown id, the state stays untouched and editingRecipeId stays null, so a
            // later save inserts a new recipe.
            val recipe = recipeRepository.getRecipe(recipeId) ?: return@launch
            val items = recipeRepository.getIngredientsForRecipe(recipeId)
            editingRecipeId = recipeId
            recipeName.value = recipe.name
            // Formats the stored weight for editing, for example 250.0 becomes "250" and 1000.0
            // becomes "1000", because toPlainString avoids the "1E+3" form.
            finishedWeightInput.value = BigDecimal(recipe.finishedWeightG.toString()).stripTrailingZeros().toPlainString()
            _ingredients.value = items.map { item ->
                RecipeIngredientUiState(
                    foodId = item.foodId, foodName = item.foodName, amountG = item.amountG,
                    caloriesPer100g = item.caloriesPer100g, carbsPer100g = item.carbsPer100g,
                    proteinPer100g = item.proteinPer100g, fatPer100g = item.fatPer100g,
                    saturatedFatPer100g = item.saturatedFatPer100g, fiberPer100g = item.fiberPer100g
                )
            }
        }
    }

    fun saveRecipe() {
        // Returns without emitting anything when the weight does not parse or no nutrition value
        // is cached; the saved nutrition is the last value computed by calculatedNutrition.
        val weight = finishedWeightInput.value.toDoubleOrNull() ?: return
        val nutrition = calculatedNutrition.value ?: return
        val inputs = _ingredients.value.map { RecipeIngredientInput(it.foodId, it.amountG) }
        viewModelScope.launch {
            try {
                val id = editingRecipeId
                if (id == null) {
                    recipeRepository.saveRecipe(recipeName.value, weight, inputs, nutrition)
                } else {
                    recipeRepository.updateRecipe(id, recipeName.value, weight, inputs, nutrition)
                }
                _saveResult.emit(true)
            } catch (_: Exception) {
                _saveResult.emit(false)
            }
        }
    }
}
