/*
 * Renders an editable card for one exercise row of an assignment: a name field with a delete
 * button, up to four name suggestions, weight, reps and sets fields, rest-time chips and a note
 * field. Edits are not buffered locally. Each callback assigns the new value straight into the
 * ExerciseRow, and every field displays whatever the row currently holds. Suggestions are
 * recomputed on each composition from the exercise list and the client's own exercise names.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.solnevel.specialist.net.Exercise

/**
 * invoke is a member extension on ColumnScope, so it can only be called where both this instance
 * and a ColumnScope receiver are in scope.
 */
internal class AssignmentRowContent(
    private val row: ExerciseRow,
    private val onDelete: () -> Unit,
    private val exercises: List<Exercise>,
    private val clientExercises: List<String>
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            // Название + удалить
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                OutlinedTextField(
                    value = row.name,
                    onValueChange = remember(row) { { v: String -> row.name = v } },
                    label = { Text("Название") },
                    modifier = Modifier.weight(1f),
                    singleLine = true
                )
                IconButton(onClick = onDelete) {
                    Icon(Icons.Filled.Close, contentDescription = "Удалить")
                }
            }
            // Подсказки
            val sugg = row.name.trim()
            // Suggestions appear only once the trimmed name has at least two characters, so typing
            // a single letter shows nothing.
            if (sugg.length >= 2) {
                // Library and client names are merged, and exact duplicates are dropped (this
                // check is case-sensitive). The list is then filtered by a case-insensitive
                // substring match, excluding a name equal to the input, and capped at four.
                // Example: with input "жим" and the names "Жим лёжа" and "жим", only "Жим лёжа" is
                // offered.
                val all = (exercises.map { n -> n.name } + clientExercises).distinct()
                    .filter { s -> s.contains(sugg, ignoreCase = true) && !s.equals(sugg, ignoreCase = true) }
                    .take(4)
                // An empty match list renders no FlowRow at all, so no empty gap is left.
                if (all.isNotEmpty()) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        AssignmentSuggestionsContent(suggestions = all, row = row)
                    }
                }
            }
            // Поля
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(
                    value = row.weight,
                    onValueChange = remember(row) { { v: String -> row.weight = v } },
                    label = { Text("Вес") },
                    modifier = Modifier.weight(1f),
                    singleLine = true
                )
                OutlinedTextField(
                    value = row.reps,
                    onValueChange = remember(row) { { v: String -> row.reps = v } },
                    label = { Text("Повт.") },
                    modifier = Modifier.weight(1f),
                    singleLine = true
                )
                OutlinedTextField(
                    value = row.sets,
                    onValueChange = remember(row) { { v: String -> row.sets = v } },
                    label = { Text("Подходы") },
                    modifier = Modifier.weight(1f),
                    singleLine = true
                )
            }
            // Отдых
            Spacer(Modifier.height(6.dp))
            Text("Отдых между подходами", color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
            // The chip row has no "none" option, so once a rest value is chosen it can only be
            // switched, not cleared.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                RestChoiceChips(row = row)
            }
            OutlinedTextField(
                value = row.note,
                onValueChange = remember(row) { { v: String -> row.note = v } },
                label = { Text("Заметка по упражнению") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
        }
    }
}

// Подсказки названий: нажатие переносит название в строку.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.AssignmentSuggestionsContent(suggestions: List<String>, row: ExerciseRow) {
    // Tapping a chip copies the full name into the row, and on the next pass that name stops being
    // suggested because it now equals the input.
    suggestions.forEach { s -> SuggestionChip(onClick = { row.name = s }, label = { Text(s, maxLines = 1) }) }
}

// Отдых между подходами: один из REST_CHOICES.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.RestChoiceChips(row: ExerciseRow) {
    // Each REST_CHOICES entry is destructured into seconds and a label. A chip is selected when
    // its seconds match row.restSeconds, so at most one chip appears selected.
    REST_CHOICES.forEach { (sec, lbl) ->
        FilterChip(selected = row.restSeconds == sec, onClick = { row.restSeconds = sec }, label = { Text(lbl) })
    }
}
