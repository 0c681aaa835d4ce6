/*
 * Due-date shortcut chips writing into caller-owned state: an empty string clears the date, the
 * offset chips store today plus 7 or 14 days as yyyy-MM-dd, and the last chip sets pickerTarget to
 * "due" to ask for a picker.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalDate

internal class DueDateChips(
private val dueDate: MutableState<String>,
private val pickerTarget: MutableState<String>,
) {
/**
 * Only the clear chip can show as selected; the offset chips stay unselected even after a click,
 * because dueDate is never compared against them.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.Content() {
// Нет — сброс
FilterChip(
selected = dueDate.value.isEmpty(),
onClick = remember { { dueDate.value = "" } },
label = { Text("Нет") },
)
// +7 дней
FilterChip(
selected = false,
onClick = remember { { dueDate.value = LocalDate.now().plusDays(7).toString() } },
label = { Text("+7 дней") },
)
// +14 дней
FilterChip(
selected = false,
onClick = remember { { dueDate.value = LocalDate.now().plusDays(14).toString() } },
label = { Text("+14 дней") },
)
// Date picker
AssistChip(
onClick = remember { { pickerTarget.value = "due" } },
label = { Text("Дата") },
)
}
}
