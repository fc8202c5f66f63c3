/*
 * Builds the app's single Compose navigation graph and, on a fresh start only, replays queued
 * local changes to the server on a background coroutine. The injected repositories serve only that
 * replay; each screen gets its own view model. Routes carry plain values in the route string: the
 * scanner mode as an enum name and the recipe id as an optional query argument. A picked Food
 * cannot travel that way, so openFood stores it in composition state before navigating to "food".
 * Every back action pops one entry, while saving on the food detail screen pops back to "home".
 */
package com.example.nutritrack

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.nutritrack.data.model.Food
import com.example.nutritrack.data.repository.FoodRepository
import com.example.nutritrack.data.repository.MealLogRepository
import com.example.nutritrack.ui.fooddb.FoodDatabaseScreen
import com.example.nutritrack.ui.fooddetail.FoodDetailScreen
import com.example.nutritrack.ui.home.HomeScreen
import com.example.nutritrack.ui.recipe.RecipeBuilderScreen
import com.example.nutritrack.ui.scanner.ScannerMode
import com.example.nutritrack.ui.scanner.ScannerScreen
import com.example.nutritrack.ui.search.SearchScreen
import com.example.nutritrack.ui.settings.SettingsScreen
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    /**
     * Hilt fills both repositories inside super.onCreate, so they may be read only after that
     * call.
     */
    @Inject lateinit var foodRepository: FoodRepository
    @Inject lateinit var mealLogRepository: MealLogRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // savedInstanceState is null only on a first creation, so a rotation or a restored
        // activity does not start the replay again.
        if (savedInstanceState == null) {
            // Offline replay: what was stored or deleted while the server did not answer.
            lifecycleScope.launch(Dispatchers.IO) {
                // The three calls run in this order in one coroutine, so if one of them throws,
                // the ones after it do not run.
                foodRepository.syncPendingUploads()
                mealLogRepository.syncPendingUploads()
                mealLogRepository.syncPendingDeletes()
            }
        }
        setContent {
            MaterialTheme {
                // The controller is remembered, so recompositions keep the same back stack.
                val nav = rememberNavController()
                // The food that FoodDetailScreen logs, handed over by the screen that picked it.
                var selectedFood by remember { mutableStateOf<Food?>(null) }
                // The food is set before navigate, so the "food" destination finds it on its first
                // composition; the database, search and scanner screens all share this lambda.
                val openFood: (Food) -> Unit = { selectedFood = it; nav.navigate("food") }
                NavHost(navController = nav, startDestination = "home") {
                    composable("home") {
                        // onScan puts the enum name in the route, for example
                        // ScannerMode.LOG_TO_DIARY gives "scanner/LOG_TO_DIARY", which the scanner
                        // destination turns back with valueOf.
                        HomeScreen(
                            onOpenDatabase = { nav.navigate("fooddb") },
                            onSearch = { nav.navigate("search") },
                            onSettings = { nav.navigate("settings") },
                            onScan = { mode -> nav.navigate("scanner/${mode.name}") }
                        )
                    }
                    composable("fooddb") {
                        // Creating a recipe navigates to plain "recipe", so the id argument takes
                        // its default of -1; editing navigates to "recipe?id=<id>".
                        FoodDatabaseScreen(
                            onBack = { nav.popBackStack() },
                            onFoodSelected = openFood,
                            onCreateRecipe = { nav.navigate("recipe") },
                            onEditRecipe = { id -> nav.navigate("recipe?id=$id") }
                        )
                    }
                    // selectedFood lives in this composition's remembered state, not in the back
                    // stack entry; while it is null this destination draws nothing.
                    composable("food") {
                        // popBackStack("home", inclusive = false) removes every entry above home,
                        // so after a save the picking screen is gone as well and home is shown.
                        selectedFood?.let { food ->
                            FoodDetailScreen(
                                food = food,
                                onSaved = { nav.popBackStack("home", inclusive = false) },
                                onBack = { nav.popBackStack() }
                            )
                        }
                    }
                    // valueOf throws IllegalArgumentException for a route name that is not a
                    // ScannerMode constant, and !! throws if the argument is missing.
                    composable("scanner/{mode}") { entry ->
                        ScannerScreen(
                            mode = ScannerMode.valueOf(entry.arguments?.getString("mode")!!),
                            onFoodSelected = openFood,
                            onBack = { nav.popBackStack() }
                        )
                    }
                    composable("search") {
                        SearchScreen(onFoodSelected = openFood, onBack = { nav.popBackStack() })
                    }
                    composable("settings") {
                        SettingsScreen(onBack = { nav.popBackStack() })
                    }
                    // The optional id defaults to -1 and takeIf maps any negative value to null:
                    // "recipe" gives null, meaning a new recipe, while "recipe?id=7" gives 7.
                    composable(
                        "recipe?id={id}",
                        arguments = listOf(navArgument("id") { type = NavType.IntType; defaultValue = -1 })
                    ) { entry ->
                        RecipeBuilderScreen(
                            recipeId = entry.arguments?.getInt("id")?.takeIf { it >= 0 },
                            onSaved = { nav.popBackStack() },
                            onBack = { nav.popBackStack() }
                        )
                    }
                }
            }
        }
    }
}
