/*
 * Renders a client's workout editor over state the caller owns: date, exercise rows, editing
 * target and log come in as Compose state holders and are written directly. Every field edit
 * writes back by replacing its row in the snapshot list, which drives recomposition. Saving
 * launches a coroutine in the given scope that passes the rows, the day and the same state holders
 * to saveWorkoutDayAndReload.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.WorkoutDay
import online.solnevel.specialist.net.WorkoutLog

/** Редактор тренировки клиента: дата, упражнения с подходами и сохранение. */
@Composable
internal fun WorkoutsTabContent(
    cid: Int,
    day: WorkoutDay,
    sets: SnapshotStateList<SetRow>,
    scope: CoroutineScope,
    editingState: MutableState<WorkoutDay?>,
    dateState: MutableState<String>,
    logState: MutableState<WorkoutLog?>
) {
    // Delegating to the passed MutableState means assignments here are seen by the caller, not
    // kept locally.
    var editing by editingState
    var date by dateState
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Back only clears the shared editing state; unsaved rows and date stay in the caller's
        // holders.
        ScreenTopBar("Тренировка", onBack = { editing = null })
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(Spacing.lg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            DateField(
                "Дата",
                date,
                { date = it },
                Modifier.fillMaxWidth()
            )
            // Rows are rebuilt from the list on each recomposition; every callback uses the
            // captured index, so an edit targets the row shown at that position.
            sets.forEachIndexed { index, row ->
                Column(modifier = Modifier.padding(top = Spacing.sm)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Editing replaces the element with a copy instead of mutating it, so the
                        // snapshot list registers a change and the screen redraws.
                        OutlinedTextField(
                            row.name,
                            { sets[index] = row.copy(name = it) },
                            Modifier.weight(1f),
                            label = { Text("Упражнение") },
                            singleLine = true,
                            shape = FieldShape
                        )
                        IconButton({
                            // The list never stays empty: removing the only row adds a fresh
                            // SetRow(), leaving one row to edit.
                            sets.removeAt(index)
                            if (sets.isEmpty()) sets.add(SetRow())
                        }) { Text("✕") }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Weight text is stored as NumberField returns it, without the digit
                        // filter used for reps and sets.
                        NumberField("Вес, кг", row.weight, { sets[index] = row.copy(weight = it) }, Modifier.weight(1f))
                        // Повторы и подходы принимают только цифры
                        NumberField("Повторы", row.reps, { sets[index] = row.copy(reps = it.filter { c -> c.isDigit() }) }, Modifier.weight(1f))
                        NumberField("Подходы", row.sets, { sets[index] = row.copy(sets = it.filter { c -> c.isDigit() }) }, Modifier.weight(1f))
                    }
                }
            }
            // Appends a new SetRow() at the end.
            TextButton({ sets.add(SetRow()) }) { Text("+ Добавить упражнение") }
        }
        Box(
            modifier = Modifier.padding(Spacing.lg),
            contentAlignment = Alignment.TopStart
        ) {
            // Save needs at least one named exercise: names "" and "  " give false, adding "Жим"
            // gives true.
            val canSave = sets.any { it.name.isNotBlank() }
            // runCatching catches and drops any exception from the save call, so a failure leaves
            // the screen unchanged with no message.
            PrimaryButton("Сохранить", enabled = canSave, onClick = { scope.launch { runCatching { saveWorkoutDayAndReload(cid, sets, day, dateState, editingState, logState) } } })
        }
    }
}
