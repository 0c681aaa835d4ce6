package online.solnevel.specialist.ui

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.ZoneId

/**
 * One confirm button serves several date fields; pickerTarget names the field that receives the
 * picked date.
 */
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
        // With no date selected nothing is written, but pickerTarget is still reset to empty.
        TextButton(onClick = {
            val ms = pickerState.selectedDateMillis
            if (ms != null) {
                // Converts epoch millis to a local date in the device time zone, formatted as ISO
                // yyyy-MM-dd.
                val ld = Instant.ofEpochMilli(ms)
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate()
                    .toString()
                // The picker target decides which date field receives the selection.
                when (pickerTarget.value) {
                    "due" -> dueDate.value = ld
                    "from" -> nutFrom.value = ld
                    "to" -> nutTo.value = ld
                    "steps_from" -> stepsFrom.value = ld
                    "steps_to" -> stepsTo.value = ld
                }
            }
            pickerTarget.value = ""
        }) { Text("OK") }
    }
}
