/*
 * Draws one editable meal card in Jetpack Compose and writes every edit straight into the shared
 * meal and item objects it receives, so the caller owns all data and the card keeps only menu-open
 * flags. The header chip picks the meal type, and the delete button removes the meal from
 * nutMeals. Each item row edits the name, grams and calories, and shows a macro line under the row
 * when a product is linked. Adding a product is not done here: the add menu only stores this meal
 * in searchingMeal, and the code observing that state carries the search further.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Renders one meal card: a header with the meal chip, one editable row per item, and a menu for
 * adding products. mealIndex must be this meal's current position in nutMeals, because the delete button
 * removes by that index.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.MealCardContent(
    meal: NutMealSel,
    nutMeals: SnapshotStateList<NutMealSel>,
    mealIndex: Int,
    searchingMeal: MutableState<NutMealSel?>
) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The flag is remembered at this spot in the composition, so each card's chip has its
            // own menu state, and choosing a type or dismissing the menu closes it.
            var menuExpanded by remember { mutableStateOf(false) }
            Box(modifier= Modifier.weight(1f)) {
                AssistChip(
                    onClick = { menuExpanded = true },
                    label = { Text(meal.label) },
                )
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { menuExpanded = false },
                ) {
                    // The label is set with the type, since NutMealSel computes it only once.
                    MEAL_TYPES.forEach { (type, label) ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = { meal.type = type; meal.label = label; menuExpanded = false },
                        )
                    }
                }
            }

            // The button is hidden when only one meal exists, so this card can never empty the
            // list.
            if (nutMeals.size > 1)
                // The lambda holds the mealIndex passed on the latest recomposition, so removal is
                // only correct while the caller keeps that index in step with the meal's real
                // position.
                IconButton(onClick = { nutMeals.removeAt(mealIndex) }) {
                    Icon(
                        Icons.Filled.DeleteOutline,
                        contentDescription = "Удалить приём",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // The loop index is captured by the row's delete button, so the rows must be rebuilt after
        // any removal for the indices to stay aligned with meal.items.
        meal.items.forEachIndexed { index, nutItem ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Any change to the name unlinks the product and blanks its protein, fat and
                // carbs, because they no longer match the typed text. This also hides the macro
                // line checked below.
                OutlinedTextField(
                    value = nutItem.name,
                    onValueChange = {
                        nutItem.name = it
                        nutItem.product = null
                        nutItem.protein = ""
                        nutItem.fat = ""
                        nutItem.carbs = ""
                    },
                    modifier = Modifier.weight(1.4f),
                    placeholder = { Text("Название") },
                    singleLine = true
                )
                Spacer(modifier = Modifier.width(4.dp))
                // Grams are stored exactly as typed, without the filtering applied to calories; a
                // linked product recomputes the calories and macros from them.
                OutlinedTextField(
                    value = nutItem.grams,
                    onValueChange = {
                        nutItem.changeGrams(it)
                    },
                    modifier = Modifier.weight(0.7f),
                    placeholder = { Text("Граммы") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number
                    ),
                    singleLine = true
                )
                Spacer(modifier = Modifier.width(4.dp))
                // A commas-to-dots pass runs first and then a filter keeps only digits and dots,
                // so typing "12,5 ккал" is stored as "12.5".
                OutlinedTextField(
                    value = nutItem.calories,
                    onValueChange = {
                        // Accept a comma as decimal separator and drop everything except digits and dots
                        nutItem.calories = it.replace(',', '.').filter { ch ->
                            ch.isDigit() || ch == '.'
                        }
                    },
                    modifier = Modifier.weight(0.8f),
                    placeholder = { Text("Ккал") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number
                    ),
                    singleLine = true
                )
                // This removes the entry at the position from forEachIndexed, which points at this
                // row only for the list as it was when last composed.
                IconButton(onClick = { meal.items.removeAt(index) }) {
                    Icon(
                        Icons.Filled.DeleteOutline,
                        contentDescription = "Удалить",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // The macro line appears only while a product is linked. It shows the stored protein,
            // fat and carbs strings as they are, for example "Б 3 · Ж 1 · У 20 г".
            if (nutItem.product != null) {
                val info =
                    "Б ${nutItem.protein} · Ж ${nutItem.fat} · У ${nutItem.carbs} г"
                MutedText(info)
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // This menu has its own remembered flag, independent of the meal-type menu in the
            // header.
            var menuAddExpanded by remember { mutableStateOf(false) }
            Box {
                TextButton(onClick = { menuAddExpanded = true }) {
                    Text("Добавить продукт")
                }
                DropdownMenu(
                    expanded = menuAddExpanded,
                    onDismissRequest = { menuAddExpanded = false }
                ) {
                    // This is the menu's only entry. It closes the menu and publishes this meal
                    // through searchingMeal, and adds no item to meal.items by itself.
                    DropdownMenuItem(
                        text = { Text("OpenFoodFacts") },
                        onClick = {
                            menuAddExpanded = false
                            searchingMeal.value = meal
                        }
                    )
                }
            }
        }
    }
}
