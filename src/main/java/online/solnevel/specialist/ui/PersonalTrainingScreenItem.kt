/*
 * Renders one list item of a form that books personal training for a client in a chosen month,
 * either as one dated session or as a weekly pattern over chosen weekdays. Every value lives in
 * state objects the caller owns and passes in, so edits made here are visible to the caller, which
 * supplies the derived flags dateMatches and valid and the clientId. Pressing the add button sends
 * the collected values through ApiCrm on the given coroutine scope and writes the outcome into
 * feedback. While that request runs, the busy flag disables every control.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek
import java.time.YearMonth
import java.time.format.TextStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.net.ClientRow

/**
 * Extension on LazyItemScope so it can be placed as an item of a lazy list; it emits its rows, box
 * and button as direct siblings, so their arrangement comes from the layout the caller places them
 * in.
 */
@Suppress("LongMethod", "LongParameterList", "MagicNumber")
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.PersonalTrainingScreenItem(
    dateState: MutableState<String>,
    dateMatches: Boolean,
    valid: Boolean,
    clientId: Int?,
    scope: CoroutineScope,
    monthState: MutableState<YearMonth>,
    busyState: MutableState<Boolean>,
    clientsState: MutableState<List<ClientRow>>,
    clientMenuState: MutableState<Boolean>,
    clientState: MutableState<ClientRow?>,
    singleState: MutableState<Boolean>,
    weekdaysState: MutableState<Set<Int>>,
    startState: MutableState<String>,
    endState: MutableState<String>,
    feedbackState: MutableState<String>,
    failedState: MutableState<Boolean>,
    attemptsState: MutableIntState,
) {
    // The delegates read and write the caller's state directly; clients is read only because this
    // item never replaces the list.
    var date by dateState
    var month by monthState
    var submitting by busyState
    val clients by clientsState
    var clientMenu by clientMenuState
    var selectedClient by clientState
    var single by singleState
    var weekDays by weekdaysState
    var startTime by startState
    var endTime by endState
    var feedback by feedbackState
    var failed by failedState
    var attempts by attemptsState

    // The arrows step by one month through YearMonth, so going back from January lands on December
    // of the previous year; they are disabled while a request runs.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton(
            onClick = { month = month.minusMonths(1) },
            enabled = !submitting,
        ) { Text("‹") }
        // Only the first character of the formatted label is capitalised, using the russian locale
        // value.
        Text(
            month.format(monthLabel).replaceFirstChar { it.titlecase(russian) },
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        TextButton(
            onClick = { month = month.plusMonths(1) },
            enabled = !submitting,
        ) { Text("›") }
    }

    Box(contentAlignment = Alignment.TopStart) {
        // Disabled while the client list is empty, so the menu can never open with no entries.
        OutlinedButton(
            onClick = { clientMenu = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = clients.isNotEmpty() && !submitting,
        ) { Text(selectedClient?.let(::displayName) ?: "Выберите клиента") }
        DropdownMenu(clientMenu, { clientMenu = false }) {
            // Choosing a client stores it and closes the menu in the same click.
            clients.forEach { client ->
                DropdownMenuItem(
                    text = { Text(displayName(client)) },
                    onClick = { selectedClient = client; clientMenu = false },
                )
            }
        }
    }

    // The two chips act as a radio pair over single, so exactly one of them is selected at any
    // time.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(
            selected = !single,
            onClick = { single = false },
            label = { Text("На несколько дней") },
            enabled = !submitting,
        )
        FilterChip(
            selected = single,
            onClick = { single = true },
            label = { Text("Одно занятие") },
            enabled = !submitting,
        )
    }

    // In single mode the weekday set is kept but hidden, and the submit ignores it.
    if (single) {
        DateField("Дата", date, { date = it }, Modifier.fillMaxWidth())
        // The hint appears only after something was typed, so an empty field shows nothing.
        if (date.isNotBlank() && !dateMatches) {
            MutedText("Выберите дату в показанном месяце.")
        }
    } else {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Tapping a chip toggles its ISO day number in the set, e.g. {1, 3} with Wednesday
            // tapped becomes {1}.
            WEEK_DAYS.forEach { day ->
                val checked = day.value in weekDays
                FilterChip(
                    selected = checked,
                    onClick = {
                        weekDays = if (checked) weekDays - day.value else weekDays + day.value
                    },
                    label = { Text(day.label) },
                    enabled = !submitting,
                )
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            startTime,
            { startTime = it.take(5) },
            label = { Text("Начало") },
            placeholder = { Text("10:00") },
            singleLine = true,
            enabled = !submitting,
            modifier = Modifier.weight(1f),
        )
        OutlinedTextField(
            endTime,
            { endTime = it.take(5) },
            label = { Text("Конец") },
            placeholder = { Text("11:00") },
            singleLine = true,
            enabled = !submitting,
            modifier = Modifier.weight(1f),
        )
    }
    // Shows only once both times match clock, so half-typed input gives no error; the check
    // compares text, so "09:30" against "10:00" counts as earlier and passes.
    if (clock.matches(startTime) && clock.matches(endTime) && startTime >= endTime) {
        Text("Время окончания должно быть позже времени начала.", color = MaterialTheme.colorScheme.error)
    }

    Button(
        onClick = {
            val id = clientId ?: return@Button
            submitting = true
            feedback = ""
            failed = false
            scope.launch {
                try {
                    // Sends the month as its ISO year-month text, the date only in single mode and
                    // null otherwise, and the weekdays sorted ascending only in multi-day mode,
                    // e.g. {5, 1, 3} gives [1, 3, 5]; single mode sends an empty list.
                    val created = ApiCrm.addPersonalTraining(id, "$month", date.takeIf { single }, if (single) listOf() else weekDays.sorted(), startTime, endTime).created
                    feedback = "Добавлено занятий: $created"
                    // Only a success increments attempts; a failure leaves the counter unchanged.
                    attempts++
                } catch (e: Exception) {
                    // Uses the exception message, or a fixed text when it has none, and flags the
                    // feedback as an error.
                    feedback = e.message ?: "Не удалось добавить занятие."
                    failed = true
                } finally {
                    // Runs after success and failure alike, so the controls always become enabled
                    // again.
                    submitting = false
                }
            }
        },
        enabled = valid && !submitting,
    ) {
        // The spinner replaces the label while the request runs.
        if (submitting) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            Text("Добавить")
        }
    }

    // Failure text uses the error colour and success text uses onSurface.
    if (feedback.isNotBlank()) {
        Text(
            feedback,
            color = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
        )
    }
}

// Дни недели в порядке ISO: value 1 — понедельник.
private val WEEK_DAYS = DayOfWeek.entries
private val DayOfWeek.label get() = getDisplayName(TextStyle.SHORT, russian)

/**
 * Falls back to the email when the full name is blank, including a name of only spaces.
 */
private fun displayName(client: ClientRow) = client.full_name.ifBlank { client.email }
