/*
 * Turns typed search text into a list of matching foods for the UI. Text written to query waits
 * for 300 ms without change, then is looked up through the repository if it has at least two
 * characters. The results and a loading flag are exposed as state flows.
 */
package com.example.nutritrack.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.nutritrack.data.model.Food
import com.example.nutritrack.data.repository.FoodRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

@HiltViewModel
class SearchViewModel @Inject constructor(
    private val foodRepository: FoodRepository
) : ViewModel() {

    /**
     * The UI writes search text here directly.
     */
    val query = MutableStateFlow("")
    private val _results = MutableStateFlow<List<Food>>(emptyList())
    val results: StateFlow<List<Food>> = _results.asStateFlow()
    val isLoading = MutableStateFlow(false)

    init {
        viewModelScope.launch {
            query
                .debounce(300)
                .collectLatest { q ->
                    if (q.length < 2) {
                        _results.value = emptyList()
                        return@collectLatest
                    }
                    isLoading.value = true
                    // A newer query cancels this search; the flag must not stay set.
                    try {
                        _results.value = foodRepository.searchFoods(q)
                    } finally {
                        isLoading.value = false
                    }
                }
        }
    }
}
