/*
 * Renders the step-goal part of an assignment form inside a lazy list item, reading and writing
 * only state that the caller owns and passes in as MutableState and SnapshotStateList. The text
 * fields keep only digits. The chips write fixed string codes into stepMode and stepQuotaPeriod.
 * stepMode decides whether the day-count inputs or the weekday chips are shown. The two date chips
 * only set pickerTarget, while stepsFrom and stepsTo are read here just to build their labels.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.NewAssignmentScreenItemContent(
    stepGoal: MutableState<String>,
    stepMode: MutableState<String>,
    stepQuotaDays: MutableState<String>,
    stepQuotaPeriod: MutableState<String>,
    stepWeekdays: SnapshotStateList<Int>,
    pickerTarget: MutableState<String?>,
    stepsFrom: MutableState<String>,
    stepsTo: MutableState<String>,
) {
    // Keeps only digit characters, so pasting "12 000" stores "12000". An empty string is kept as
    // is, and no upper bound is checked.
    OutlinedTextField(
        value = stepGoal.value,
        onValueChange = { stepGoal.value = it.filterNot { c -> !c.isDigit() } },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Цель (шагов/день)") },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
        ),
    )
    Spacer(Modifier.height(14.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The mode codes are "specific" and "quota". Any other stepMode value selects neither chip
        // and, by the check below, still shows the weekday picker.
        FilterChip(
            selected = stepMode.value == "specific",
            onClick = { stepMode.value = "specific" },
            label = { Text("Конкретные дни") },
        )
        FilterChip(
            selected = stepMode.value == "quota",
            onClick = { stepMode.value = "quota" },
            label = { Text("Число дней") },
        )
    }
    Spacer(Modifier.height(14.dp))
    // Only the exact value "quota" shows the day-count inputs. Every other value, including an
    // empty one, falls to the weekday branch.
    if (stepMode.value == "quota") {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the field take the row width left over after the two period chips.
            // It uses the same digits-only filter as the goal field.
            OutlinedTextField(
                value = stepQuotaDays.value,
                onValueChange = { stepQuotaDays.value = it.filterNot { c -> !c.isDigit() } },
                modifier = Modifier.weight(1f),
                label = { Text("Дней") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                ),
            )
            // The period codes are "week" and "month". Any other stepQuotaPeriod value leaves both
            // chips unselected until one is tapped.
            FilterChip(
                selected = stepQuotaPeriod.value == "week",
                onClick = { stepQuotaPeriod.value = "week" },
                label = { Text("в неделю") },
            )
            FilterChip(
                selected = stepQuotaPeriod.value == "month",
                onClick = { stepQuotaPeriod.value = "month" },
                label = { Text("в месяц") },
            )
        }
    } else {
        Text("По каким дням", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            val dayNames = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")
            val dayNumbers = listOf("1", "2", "3", "4", "5", "6", "7")
            // Weekdays are stored as 1..7, Monday = 1 (label index i is day i + 1); a chip shows
            // the short name when selected and its number otherwise.
            for (i in 0..6) {
                // active is read during composition and captured by onClick, so a tap adds or
                // removes based on the state the chip was drawn with. Changing the list then
                // recomposes the chip with the new label.
                val active = stepWeekdays.contains(i + 1)
                FilterChip(
                    selected = active,
                    onClick = {
                        if (active) {
                            // On a list of Int this removes the value i + 1, not the element at
                            // position i + 1.
                            stepWeekdays.remove(i + 1)
                        } else {
                            stepWeekdays.add(i + 1)
                            // Keeps the list ascending after each add, for example adding 2 to [4,
                            // 1] gives [1, 2, 4].
                            stepWeekdays.sort()
                        }
                    },
                    label = { Text(if (active) dayNames[i] else dayNumbers[i]) },
                )
            }
        }
    }
    Spacer(Modifier.height(14.dp))
    Text("Период действия плана", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(6.dp))
    // Две независимые кнопки выбора даты старта/финиша — кликаются по отдельности.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // When stepsFrom is blank, the label is "Без начала". It is also "Без начала" when
        // formatDate returns a blank string; otherwise it is the formatted date. A tap only stores
        // "steps_from" in pickerTarget and leaves stepsFrom unchanged.
        AssistChip(
            onClick = { pickerTarget.value = "steps_from" },
            label = {
                Text(
                    stepsFrom.value
                        ?.let { (if (it.isBlank()) "" else formatDate(it)).ifBlank { "Без начала" } }
                        ?: "С даты: сразу"
                )
            },
        )
        // Mirrors the start chip for the end date: a blank value or a blank formatDate result
        // shows "Без окончания", and a tap stores "steps_to" in pickerTarget.
        AssistChip(
            onClick = { pickerTarget.value = "steps_to" },
            label = {
                Text(
                    stepsTo.value
                        ?.let { (if (it.isBlank()) "" else formatDate(it)).ifBlank { "Без окончания" } }
                        ?: "До отмены"
                )
            },
        )
    }
}
