/*
 * Shows the stored foods and recipes as a searchable, filterable, sortable list backed by the view
 * model's state flows, with deletion by swipe or long press. The view model's flows are collected
 * into Compose state, and the search box, filter chips and sort menu write their values straight
 * back into those same flows, so the view model alone decides what `foods` contains. Tapping a
 * plain food goes to `onFoodSelected`; tapping a recipe opens a dialog that offers use or edit
 * instead. Deleting takes two steps: a row only marks a food as pending, and a confirmation dialog
 * then calls `deleteFood`. If the view model then publishes a `deleteBlockedMessage`, a separate
 * dialog shows it until it is cleared.
 */
package com.example.nutritrack.ui.fooddb

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.nutritrack.data.model.Food
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Each optional callback turns off its own feature when it is null. Without `onCreateRecipe` no
 * floating button is shown at all. Without `onFoodSelected`, tapping a plain food or pressing use
 * in the recipe dialog does nothing beyond closing the dialog. Without `onEditRecipe`, the edit
 * button only closes the dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FoodDatabaseScreen(
    onBack: () -> Unit,
    onFoodSelected: ((Food) -> Unit)? = null,
    onCreateRecipe: (() -> Unit)? = null,
    onEditRecipe: ((Int) -> Unit)? = null,
    viewModel: FoodDatabaseViewModel = hiltViewModel()
) {
    // Each `collectAsState` recomposes the screen whenever its flow emits, so the list, chips and
    // dialogs always show the view model's latest values.
    val foods by viewModel.foods.collectAsState()
    val searchQuery by viewModel.searchQuery.collectAsState()
    val typeFilter by viewModel.typeFilter.collectAsState()
    val sortOrder by viewModel.sortOrder.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val deleteBlockedMessage by viewModel.deleteBlockedMessage.collectAsState()

    // These flags are kept with `remember`, not `rememberSaveable`, so open menus and dialogs are
    // lost on a configuration change.
    var fabExpanded by remember { mutableStateOf(false) }
    var sortMenuExpanded by remember { mutableStateOf(false) }
    // This nullable food and the one below also serve as dialog visibility switches: a non-null
    // value means the matching dialog is shown.
    var recipeDialogFood by remember { mutableStateOf<Food?>(null) }
    var foodPendingDelete by remember { mutableStateOf<Food?>(null) }
    // The list state is created here, not inside the `LazyColumn`, so the effect below can scroll
    // it.
    val listState = rememberLazyListState()

    // Refresh from server once on entry
    LaunchedEffect(Unit) {
        // Keyed on `Unit`, this runs once each time the screen enters composition, and again if it
        // leaves and comes back.
        viewModel.refreshFromServer()
    }
    // This restarts whenever the query, filter or sort order changes, so a new result set starts
    // at its top instead of keeping the old scroll position; it also runs once on first
    // composition.
    LaunchedEffect(searchQuery, typeFilter, sortOrder) {
        listState.scrollToItem(0)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Andmebaas") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Tagasi")
                    }
                }
            )
        },
        floatingActionButton = {
            if (onCreateRecipe != null) {
                // The `Box` gives the dropdown menu the floating button as its anchor.
                Box {
                    FloatingActionButton(onClick = { fabExpanded = true }) {
                        Icon(Icons.Default.Add, "Lisa")
                    }
                    DropdownMenu(
                        expanded = fabExpanded,
                        onDismissRequest = { fabExpanded = false }
                    ) {
                        DropdownMenuItem(
                            text = { Text("Loo retsept") },
                            onClick = { fabExpanded = false; onCreateRecipe() }
                        )
                    }
                }
            }
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { viewModel.searchQuery.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("Otsi toitu...") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                trailingIcon = {
                    if (searchQuery.isNotEmpty()) {
                        // The clear button appears for any non-empty query, including one that is
                        // only spaces.
                        IconButton(onClick = { viewModel.searchQuery.value = "" }) {
                            Icon(Icons.Default.Clear, "Puhasta")
                        }
                    }
                },
                singleLine = true,
                shape = MaterialTheme.shapes.medium
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The three chips behave as one single-choice group: each one's selected state is
                // derived from `typeFilter`, so only the active one shows as selected.
                FilterChip(
                    selected = typeFilter == FoodTypeFilter.ALL,
                    onClick = { viewModel.typeFilter.value = FoodTypeFilter.ALL },
                    label = { Text("Kõik") }
                )
                FilterChip(
                    selected = typeFilter == FoodTypeFilter.RECIPES_ONLY,
                    onClick = { viewModel.typeFilter.value = FoodTypeFilter.RECIPES_ONLY },
                    label = { Text("Retseptid") }
                )
                FilterChip(
                    selected = typeFilter == FoodTypeFilter.FOODS_ONLY,
                    onClick = { viewModel.typeFilter.value = FoodTypeFilter.FOODS_ONLY },
                    label = { Text("Toitained") }
                )
                // The weighted spacer takes up the free width and pushes the sort button to the
                // end of the row.
                Spacer(Modifier.weight(1f))
                Box {
                    IconButton(onClick = { sortMenuExpanded = true }) {
                        Icon(Icons.Default.Sort, "Sorteeri")
                    }
                    DropdownMenu(
                        expanded = sortMenuExpanded,
                        onDismissRequest = { sortMenuExpanded = false }
                    ) {
                        // The menu lists every `FoodSortOrder` entry by its `label`, so a new enum
                        // constant shows up here automatically. The radio button and the item
                        // itself run the same two steps: set the order, then close the menu.
                        FoodSortOrder.entries.forEach { option ->
                            DropdownMenuItem(
                                leadingIcon = {
                                    RadioButton(
                                        selected = sortOrder == option,
                                        onClick = {
                                            viewModel.sortOrder.value = option
                                            sortMenuExpanded = false
                                        }
                                    )
                                },
                                text = { Text(option.label) },
                                onClick = {
                                    viewModel.sortOrder.value = option
                                    sortMenuExpanded = false
                                }
                            )
                        }
                    }
                }
            }

            // The bar sits above the list rather than replacing it, so existing rows stay visible
            // while loading runs.
            if (isLoading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            if (foods.isEmpty()) {
                // This separates a truly empty database from a filtered result that happens to be
                // empty. Example: query "  " with filter ALL counts as empty-all, because a blank
                // query is not treated as a search. Query "" with FOODS_ONLY and no matches gives
                // the third message. Any non-blank query with no matches gives the search message,
                // whatever the filter.
                val emptyAll = searchQuery.isBlank() && typeFilter == FoodTypeFilter.ALL
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = when {
                                emptyAll -> "Andmebaasis pole toite"
                                searchQuery.isNotBlank() -> "Otsing ei andnud tulemusi"
                                else -> "Filtriga ei leitud ühtegi kirjet"
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge
                        )
                        // The hint about adding items appears only in the empty-all case.
                        if (emptyAll) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                text = "Skaneeri tooteid lisamiseks",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            } else {
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(vertical = 8.dp)
                ) {
                    // Keying by `id` keeps each row's swipe offset and long-press menu attached to
                    // the same food when the list is re-sorted or filtered. LazyColumn throws if
                    // two items share a key, so ids must be unique.
                    items(foods, key = { it.id }) { food ->
                        SwipeRevealDeleteFoodItem(
                            food = food,
                            onDelete = { foodPendingDelete = food },
                            onClick = {
                                if (food.isRecipe) {
                                    recipeDialogFood = food
                                } else {
                                    onFoodSelected?.invoke(food)
                                }
                            }
                        )
                    }
                }
            }
        }
    }

    // Delete confirmation dialog
    if (foodPendingDelete != null) {
        // A delegated state property cannot be smart-cast, so the value is read once into a local.
        // The dialog's lambdas then keep referring to this food even after the state is cleared.
        val pending = foodPendingDelete!!
        AlertDialog(
            onDismissRequest = { foodPendingDelete = null },
            title = { Text("Kustuta toit") },
            text = { Text("Kas soovid kustutada \"${pending.name}\"? Seda ei saa tagasi võtta.") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteFood(pending)
                    foodPendingDelete = null
                }) { Text("Kustuta") }
            },
            dismissButton = {
                TextButton(onClick = { foodPendingDelete = null }) { Text("Loobu") }
            }
        )
    }

    // The dialog stays up for as long as the view model holds a message. Both dismissing it and
    // pressing OK clear the message through the view model, which hides the dialog.
    if (deleteBlockedMessage != null) {
        val message = deleteBlockedMessage!!
        AlertDialog(
            onDismissRequest = { viewModel.clearDeleteBlockedMessage() },
            title = { Text("Ei saa kustutada") },
            text = { Text(message) },
            confirmButton = {
                TextButton(onClick = { viewModel.clearDeleteBlockedMessage() }) { Text("OK") }
            }
        )
    }

    // The recipe dialog has an empty body; it only shows the name and offers two actions. Both
    // actions close the dialog before calling out to the caller.
    if (recipeDialogFood != null) {
        val recipeFood = recipeDialogFood!!
        AlertDialog(
            onDismissRequest = { recipeDialogFood = null },
            title = { Text(recipeFood.name) },
            text = { },
            confirmButton = {
                TextButton(onClick = {
                    recipeDialogFood = null
                    onFoodSelected?.invoke(recipeFood)
                }) { Text("Kasuta") }
            },
            dismissButton = {
                TextButton(onClick = {
                    recipeDialogFood = null
                    recipeFood.recipeId?.let { onEditRecipe?.invoke(it) }
                }) { Text("Muuda") }
            }
        )
    }
}

/**
 * Draws one row: a fixed-width delete action sits behind it, and the list item slides left over
 * that action to reveal it. Long press opens a menu with the same delete action, as an alternative
 * to swiping. Both paths only call `onDelete`; the row itself never removes anything.
 */
@Composable
private fun SwipeRevealDeleteFoodItem(
    food: Food,
    onDelete: () -> Unit,
    onClick: (() -> Unit)? = null
) {
    val scope = rememberCoroutineScope()
    val actionWidth = 72.dp
    // The drag works in pixels, so the dp width is converted with the current density. Example: at
    // density 2.75, 72.dp becomes 198 px, which makes the snap threshold 99 px.
    val actionWidthPx = with(LocalDensity.current) { actionWidth.toPx() }
    // The offset is remembered per row, and the food-id key keeps it with the right food.
    val offsetX = remember { Animatable(0f) }
    var menuExpanded by remember { mutableStateOf(false) }

    Box(modifier = Modifier.fillMaxWidth()) {
        // `matchParentSize` sizes the action row to the list item without taking part in measuring
        // the Box, so the row's height comes from the list item alone.
        Row(
            modifier = Modifier.matchParentSize(),
            horizontalArrangement = Arrangement.End
        ) {
            Box(
                modifier = Modifier
                    .width(actionWidth)
                    .fillMaxHeight()
                    .background(MaterialTheme.colorScheme.errorContainer)
                    .clickable { onDelete() },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = "Kustuta",
                    tint = MaterialTheme.colorScheme.onErrorContainer
                )
            }
        }

        // The drag offset is clamped to between minus the action width and 0. Example at 198 px:
        // an offset of -50 plus a delta of -200 clamps to -198, and any rightward drag stops at 0.
        // When the drag ends, an offset of -120 is past -99 and animates fully open to -198, while
        // -80 springs back to 0.
        ListItem(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .background(MaterialTheme.colorScheme.surface)
                .combinedClickable(
                    onClick = { onClick?.invoke() },
                    onLongClick = { menuExpanded = true }
                )
                .draggable(
                    orientation = Orientation.Horizontal,
                    state = rememberDraggableState { delta ->
                        val newValue = (offsetX.value + delta).coerceIn(-actionWidthPx, 0f)
                        // `snapTo` is a suspend call, so each drag delta launches its own
                        // coroutine in the row's scope.
                        scope.launch { offsetX.snapTo(newValue) }
                    },
                    onDragStopped = {
                        // Snap open when dragged past half of the action width, otherwise close
                        val target = if (offsetX.value < -actionWidthPx / 2) -actionWidthPx else 0f
                        scope.launch { offsetX.animateTo(target) }
                    }
                ),
            headlineContent = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The weight gives the name all the width the badge leaves free, so the badge
                    // stays visible even next to a long two-line name.
                    Text(food.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium, maxLines = 2)
                    if (food.isRecipe) {
                        Badge { Text("Retsept") }
                    }
                }
            },
            supportingContent = {
                Column {
                    // The barcode line is left out entirely for foods without a barcode.
                    if (food.barcode != null) {
                        Text(
                            "Triipkood: ${food.barcode}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    // The nutrient figures are per 100 g and rounded to whole numbers with
                    // `roundToInt`, so 12.5 g shows as 13 g.
                    Text(
                        "100g: ${food.caloriesPer100g.roundToInt()} kcal | V: ${food.proteinPer100g.roundToInt()}g | S: ${food.carbsPer100g.roundToInt()}g | R: ${food.fatPer100g.roundToInt()}g",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        )

        // This menu is anchored to the row's Box and opens on long press. Choosing delete closes
        // the menu before calling `onDelete`, which leads to the same confirmation as the swipe
        // action.
        DropdownMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false }
        ) {
            DropdownMenuItem(
                text = { Text("Kustuta") },
                onClick = { menuExpanded = false; onDelete() }
            )
        }
    }
}
