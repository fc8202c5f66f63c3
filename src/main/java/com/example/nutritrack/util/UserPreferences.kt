/*
 * Exposes each setting as a Flow mapped from one Preferences DataStore file named settings, with a
 * fallback when the key is absent. Each setter performs one edit, so collectors of every flow see
 * the new value after any write. Goals are stored per user under four double keys built from the
 * goal name and the user name.
 */
package com.example.nutritrack.util

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.example.nutritrack.data.model.NutritionGoals
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The app's settings in DataStore: selected user, server URL, API key and each user's goals. */
@Singleton
class UserPreferences @Inject constructor(@ApplicationContext context: Context) {
    /**
     * DataStore allows only one active instance per file in a process; the class is a singleton so
     * every reader and writer shares this one.
     */
    private val store = PreferenceDataStoreFactory.create { context.preferencesDataStoreFile("settings") }

    /**
     * With no user saved yet, the first entry of USERS is treated as selected.
     */
    val selectedUser: Flow<String> = store.data.map { it[SELECTED_USER] ?: USERS.first() }
    val serverUrl: Flow<String> = store.data.map { it[SERVER_URL] ?: DEFAULT_SERVER_URL }
    val apiKey: Flow<String> = store.data.map { it[API_KEY] ?: "" }

    /**
     * Each missing goal falls back on its own to the matching field of a default NutritionGoals.
     * So a user with only a calorie goal saved still gets default protein, carbs and fat.
     */
    fun goalsFor(user: String): Flow<NutritionGoals> = store.data.map { p ->
        val d = NutritionGoals()
        NutritionGoals(
            calories = p[goalKey(user, "calories")] ?: d.calories,
            protein = p[goalKey(user, "protein")] ?: d.protein,
            carbs = p[goalKey(user, "carbs")] ?: d.carbs,
            fat = p[goalKey(user, "fat")] ?: d.fat
        )
    }

    suspend fun setSelectedUser(user: String) = set(SELECTED_USER, user)
    /**
     * The URL and key are trimmed before storing; the selected user is stored as given.
     */
    suspend fun setServerUrl(url: String) = set(SERVER_URL, url.trim())
    suspend fun setApiKey(key: String) = set(API_KEY, key.trim())

    suspend fun setGoals(user: String, goals: NutritionGoals) {
        // All four goals are written in one edit, so a collector of goalsFor never sees some of
        // them updated and others not.
        store.edit {
            it[goalKey(user, "calories")] = goals.calories
            it[goalKey(user, "protein")] = goals.protein
            it[goalKey(user, "carbs")] = goals.carbs
            it[goalKey(user, "fat")] = goals.fat
        }
    }

    private suspend fun set(key: Preferences.Key<String>, value: String) {
        store.edit { it[key] = value }
    }

    /**
     * For example, user "X" and name "fat" give the key goal_fat_X, so two users share keys only
     * if their names are equal.
     */
    private fun goalKey(user: String, name: String) = doublePreferencesKey("goal_${name}_$user")

    companion object {
        val USERS = listOf("Mari", "Jaan")
        const val DEFAULT_SERVER_URL = "http://10.0.2.2:8000/"
        private val SELECTED_USER = stringPreferencesKey("selected_user")
        // Internal rather than private so test code in this module can write these keys directly.
        internal val SERVER_URL = stringPreferencesKey("server_url")
        internal val API_KEY = stringPreferencesKey("api_key")
    }
}
