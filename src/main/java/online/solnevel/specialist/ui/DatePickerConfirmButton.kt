/*
 * Confirms a Material 3 date picker by turning the chosen day into an ISO date string and storing
 * it in whichever of five date states the shared picker target names. The target string is shared
 * with the code that opens the picker. It is cleared on every confirm, even when no day was
 * selected, which ends the picking session.
 */
package online.solnevel.specialist.ui

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.ZoneOffset

@OptIn(ExperimentalMaterial3Api::class)
private class DatePickerConfirmButton(
    private val pickerState: DatePickerState,
    private val pickerTarget: MutableState<String>,
    private val dueDate: MutableState<String>,
    private val nutFrom: MutableState<String>,
    private val nutTo: MutableState<String>,
    private val stepsFrom: MutableState<String>,
    private val stepsTo: MutableState<String>,
) {
    @Composable
    fun invoke() {
        // A target that matches none of the five names leaves all date states unchanged, yet the
        // target is still reset afterwards.
        TextButton(onClick = {
            val ms = pickerState.selectedDateMillis
            if (ms != null) {
                // The picker gives the day's midnight in UTC, so the millis are read in UTC and
                // formatted as ISO yyyy-MM-dd.
                val ld = Instant.ofEpochMilli(ms)
                    .atZone(ZoneOffset.UTC)
                    .toLocalDate()
                    .toString()
                // The picker target decides which date field receives the selection.
                when (pickerTarget.value) {
                    "due" -> dueDate.value = ld
                    "nut_from" -> nutFrom.value = ld
                    "nut_to" -> nutTo.value = ld
                    "steps_from" -> stepsFrom.value = ld
                    "steps_to" -> stepsTo.value = ld
                }
            }
            pickerTarget.value = ""
        }) { Text("OK") }
    }
}
