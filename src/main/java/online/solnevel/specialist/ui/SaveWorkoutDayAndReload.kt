/*
 * Builds workout sets from the editor rows, saves them under the currently chosen date and, if the
 * day moved, clears its old date, then closes the editor and reloads the log.
 */
package online.solnevel.specialist.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.net.WorkoutDay
import online.solnevel.specialist.net.WorkoutLog
import online.solnevel.specialist.net.WorkoutSet

/** Сохраняет день; если дата изменилась — переносит данные со старой даты (пустая отправка). */
internal suspend fun saveWorkoutDayAndReload(
    cid: Int,
    rows: SnapshotStateList<SetRow>,
    day: WorkoutDay,
    date: MutableState<String>,
    editing: MutableState<WorkoutDay?>,
    log: MutableState<WorkoutLog?>
) {
    val newDate = date.value
    // Rows with a blank name are dropped, and numeric fields that fail to parse become null, so a
    // weight of "12.5" gives 12.5 but "abc" gives null.
    val newItems = rows.filter { it.name.isNotBlank() }.map {
        WorkoutSet(
            name = it.name.trim(),
            weight = it.weight.toDoubleOrNull(),
            reps = it.reps.toIntOrNull(),
            sets = it.sets.toIntOrNull()
        )
    }
    ApiCrm.saveWorkoutDay(cid, newDate, newItems)
    // This runs after the save for the new date, so a failing first call leaves the old date
    // untouched; a day that had no items is never cleared.
    if (day.items.isNotEmpty() && day.date != date.value) {
        ApiCrm.saveWorkoutDay(cid, day.date, emptyList())
    }
    // This is reached only if both saves return normally, so a thrown error keeps the editor open
    // and skips the reload.
    editing.value = null
    workoutsTabViewReload(cid, log)
}
