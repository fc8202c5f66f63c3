/*
 * Exposes stored settings as state flows for a settings screen and writes edits back to
 * UserPreferences. Each flow starts from a placeholder value and keeps its upstream collected
 * while subscribed and for 5 seconds after the last subscriber leaves. Goals follow whichever user
 * is selected.
 */
package com.example.nutritrack.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.nutritrack.data.model.NutritionGoals
import com.example.nutritrack.util.UserPreferences
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val userPreferences: UserPreferences
) : ViewModel() {

    /**
     * Shows the first entry of USERS until the stored selection arrives.
     */
    val selectedUser = userPreferences.selectedUser
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UserPreferences.USERS.first())

    val serverUrl = userPreferences.serverUrl
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UserPreferences.DEFAULT_SERVER_URL)

    val apiKey = userPreferences.apiKey
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    /**
     * A change of user drops the previous user's goals flow and collects the new one.
     */
    val goals = selectedUser.flatMapLatest { user ->
        userPreferences.goalsFor(user)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), NutritionGoals())

    /**
     * Each save runs in viewModelScope, so it is cancelled if the ViewModel is cleared first.
     */
    fun saveServerUrl(url: String) { viewModelScope.launch { userPreferences.setServerUrl(url) } }
    fun saveApiKey(key: String) { viewModelScope.launch { userPreferences.setApiKey(key) } }
    fun saveGoals(goals: NutritionGoals) {
        viewModelScope.launch {
            // The stored preference, not the StateFlow, whose placeholder first user shows until
            // it has collected.
            val user = userPreferences.selectedUser.first()
            userPreferences.setGoals(user, goals)
        }
    }
}
