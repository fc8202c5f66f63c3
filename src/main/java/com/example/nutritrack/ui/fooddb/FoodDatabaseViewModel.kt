/*
 * Exposes the food-database list as a StateFlow that filterAndSortFoods recomputes whenever the
 * repository's foods, the search text, the type filter or the sort order changes. Deleting checks
 * recipe usage through RecipeDao first. A recipe entry removes its recipe row, while a plain food
 * still used by recipes is kept and a message is published instead. Refresh raises isLoading
 * around the DAO cleanup and the repository refresh.
 */
package com.example.nutritrack.ui.fooddb

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.nutritrack.data.local.RecipeDao
import com.example.nutritrack.data.model.Food
import com.example.nutritrack.data.repository.FoodRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class FoodDatabaseViewModel @Inject constructor(
    private val foodRepository: FoodRepository,
    private val recipeDao: RecipeDao
) : ViewModel() {

    /**
     * Null means there is nothing to show; a message stays set until clearDeleteBlockedMessage
     * resets it.
     */
    private val _deleteBlockedMessage = MutableStateFlow<String?>(null)
    val deleteBlockedMessage = _deleteBlockedMessage.asStateFlow()

    fun clearDeleteBlockedMessage() {
        _deleteBlockedMessage.value = null
    }

    /**
     * The UI writes these flows directly, and each write re-runs the combine in foods.
     */
    val searchQuery  = MutableStateFlow("")
    val typeFilter   = MutableStateFlow(FoodTypeFilter.ALL)
    val sortOrder    = MutableStateFlow(FoodSortOrder.NAME_ASC)
    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    /**
     * The upstream is collected only while there are subscribers, plus 5 seconds after the last
     * one leaves; before the first emission the value is an empty list.
     */
    val foods: StateFlow<List<Food>> = combine(
        foodRepository.getAllFoodsFlow(),
        searchQuery,
        typeFilter,
        sortOrder
    ) { all, query, filter, sort ->
        filterAndSortFoods(all, query, filter, sort)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun refreshFromServer() {
        viewModelScope.launch {
            _isLoading.value = true
            recipeDao.cleanupOrphanedRecipes()
            foodRepository.refreshFromServer()
            _isLoading.value = false
        }
    }

    fun deleteFood(food: Food) {
        viewModelScope.launch {

            // A recipe with a recipeId deletes its recipe record and then still reaches the
            // repository delete below; a recipe whose recipeId is null takes the plain-food path.
            if (food.isRecipe && food.recipeId != null) {
                recipeDao.deleteRecipe(food.recipeId)
            } else {

                // Any returned names are joined with ", ", so ["Soup", "Salad"] becomes "Soup,
                // Salad", and the early return skips the repository delete.
                val usedInRecipes = recipeDao.getRecipeNamesUsingFood(food.id)
                if (usedInRecipes.isNotEmpty()) {
                    val nimekiri = usedInRecipes.joinToString(", ")
                    _deleteBlockedMessage.value =
                        "Toitu ei saa kustutada — seda kasutatakse retseptis: $nimekiri"
                    return@launch
                }
            }
            foodRepository.deleteFood(food)
        }
    }
}
