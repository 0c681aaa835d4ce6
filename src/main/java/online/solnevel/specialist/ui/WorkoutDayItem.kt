/*
 * Draws one day of a workout log as a clickable card inside a lazy list, showing its date and
 * title. Tapping the card writes that day into the shared editing state. Content has to be called
 * from a LazyItemScope with an index of a day in the log.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import online.solnevel.specialist.net.WorkoutDay
import online.solnevel.specialist.net.WorkoutLog

internal class WorkoutDayItem(
    private val log: WorkoutLog,
    private val editing: MutableState<WorkoutDay?>
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        // The index must lie in 0 until log.days.size, or the lookup throws.
        val d = log.days[i]
        ElevatedCard(
            onClick = { editing.value = d },
            modifier = Modifier.fillMaxWidth().padding(bottom = Spacing.sm)
        ) {
            Column(Modifier.padding(14.dp)) {
                // The formatted date sits above the title as a smaller, muted label.
                Text(
                    formatDate(d.date),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(workoutDayTitle(d), style = MaterialTheme.typography.titleSmall)
            }
        }
    }
}
