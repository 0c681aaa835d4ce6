/*
 * Single-choice chips for a repeat interval in days, with 0 labelled as none; the chosen value
 * lives in caller-owned repeatDays state.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class RepeatDaysChips(private val repeatDays: MutableState<Int>) {
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.Content() {
// Exactly one chip is selected when repeatDays holds 0, 7, 14 or 30; any other value selects none.
listOf(0 to "Нет", 7 to "Неделя", 14 to "2 недели", 30 to "Месяц").forEach { (days, label) ->
FilterChip(
selected = repeatDays.value == days,
onClick = remember(days) { { repeatDays.value = days } },
label = { Text(label) },
)
}
}
}
