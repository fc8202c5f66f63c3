/*
 * Holds the home screen's state for the selected user: today's logs, their nutrient totals, the
 * user's goals, the server URL and an offline flag. Each per-user stream derives from
 * selectedUser, and flatMapLatest switches the log and goal flows when the user changes. Every
 * StateFlow stays active while collected and for five seconds after, and it shows its default
 * until the first value arrives. selectUser and saveServerUrl only write preferences, and the
 * changes reach the screen through these flows.
 */
package com.example.nutritrack.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.nutritrack.data.model.DailySummary
import com.example.nutritrack.data.model.MealLog
import com.example.nutritrack.data.model.NutritionGoals
import com.example.nutritrack.data.repository.MealLogRepository
import com.example.nutritrack.util.UserPreferences
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.LocalDate
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class HomeViewModel @Inject constructor(
    private val mealLogRepository: MealLogRepository,
    val userPreferences: UserPreferences
) : ViewModel() {

    /**
     * Until preferences emit, the first entry of USERS is shown as the selected user.
     */
    val selectedUser: StateFlow<String> = userPreferences.selectedUser
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), UserPreferences.USERS.first())

    val serverUrl: StateFlow<String> = userPreferences.serverUrl
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), UserPreferences.DEFAULT_SERVER_URL)

    /**
     * Starts false and is set by the result of each server refresh, so it reflects only the most
     * recent refresh to finish.
     */
    private val _isOffline = MutableStateFlow(false)
    val isOffline = _isOffline.asStateFlow()

    /**
     * The date is computed when a user value arrives, so after midnight the list keeps showing the
     * earlier day until the user changes or the flow is restarted.
     */
    private val todayLogs: StateFlow<List<MealLog>> = selectedUser
        .flatMapLatest { user ->
            // Refresh from the server in the background; a failed refresh marks the app offline.
            viewModelScope.launch {
                // This runs in viewModelScope, not inside the flatMapLatest block, so switching
                // users does not cancel a refresh already in progress, and an older refresh can
                // still set the flag.
                val success = mealLogRepository.refreshFromServer(user, getToday())
                _isOffline.value = !success
            }
            // The screen reads the repository's log flow for this user and date, not the result of
            // the refresh.
            mealLogRepository.getLogsFlow(user, getToday())
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Recomputed whenever the user or the logs change. An empty list sums to zero with entryCount
     * 0.
     */
    val summary: StateFlow<DailySummary> = combine(selectedUser, todayLogs) { user, logs ->
        DailySummary(
            date = getToday(),
            user = user,
            totalCalories = logs.sumOf { it.calories },
            totalCarbs = logs.sumOf { it.carbs },
            totalProtein = logs.sumOf { it.protein },
            totalFat = logs.sumOf { it.fat },
            totalSaturatedFat = logs.sumOf { it.saturatedFat },
            totalFiber = logs.sumOf { it.fiber },
            entryCount = logs.size
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DailySummary())

    /**
     * Until the user's goals load, NutritionGoals() defaults are shown.
     */
    val goals: StateFlow<NutritionGoals> = selectedUser
        .flatMapLatest { user -> userPreferences.goalsFor(user) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), NutritionGoals())

    /**
     * Uses the same ISO yyyy-MM-dd string in the system time zone that FoodDetailViewModel stores
     * as the log date, so queries match saved logs.
     */
    private fun getToday() = LocalDate.now().toString()

    /**
     * The new user reaches selectedUser only when preferences emit it, and that emission then
     * starts a refresh for the new user.
     */
    fun selectUser(user: String) {
        viewModelScope.launch { userPreferences.setSelectedUser(user) }
    }

    fun saveServerUrl(url: String) {
        viewModelScope.launch { userPreferences.setServerUrl(url) }
    }
}
