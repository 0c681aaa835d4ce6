/*
 * Shows one month's personal training appointments under a scheduling form. PersonalTrainingScreen
 * owns all the state. The loaded rows, the load error and the chosen date are keyed on the month,
 * so they reset when the month changes, while the client, weekdays and time fields carry over. A
 * LaunchedEffect keyed on the month and a retry counter fetches clients and then appointments. The
 * list below the form shows, in order of precedence, an error, a loading line, an empty message or
 * one expandable card per appointment, built by AppointmentRow from the appointment's start
 * instant converted to local time.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import java.time.Instant
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.net.Appointment
import online.solnevel.specialist.net.ClientRow

internal val russian = Locale.forLanguageTag("ru")
/**
 * "EEEE" gives the full weekday name, and "LLLL" below is the standalone month name in the Russian
 * locale, used for the nominative form in headers.
 */
private val weekdayLabel = DateTimeFormatter.ofPattern("EEEE", russian)
internal val monthLabel = DateTimeFormatter.ofPattern("LLLL yyyy", russian)

/**
 * Accepts only zero-padded 24-hour "HH:mm" from 00:00 to 23:59, and `matches` requires the whole
 * string. Because both values are fixed-width, the plain string comparison `start < end` in the
 * screen orders them chronologically.
 */
internal val clock = Regex(pattern = "(?:[01][0-9]|2[0-3]):[0-5][0-9]")

@Composable
fun PersonalTrainingScreen(onBack: () -> Unit) {
    // Each MutableState is kept as an object as well as a delegate, because the form item takes
    // the holders themselves so it can read and write them.
    val monthState = remember { mutableStateOf(YearMonth.now()) }; var month by monthState
    // Incrementing this counter is the only way to rerun the load for the same month, since it is
    // a key of the LaunchedEffect.
    val attemptsState = remember { mutableIntStateOf(0) }; var attempts by attemptsState
    var rows by remember(month) { mutableStateOf<List<Appointment>?>(null) }
    var loadError by remember(month) { mutableStateOf("") }
    val clientsState = remember { mutableStateOf(listOf<ClientRow>()) }; var clients by clientsState
    val clientState = remember { mutableStateOf<ClientRow?>(null) }; val client by clientState
    val clientMenuState = remember { mutableStateOf(false) }
    val singleState = remember { mutableStateOf(false) }; val single by singleState
    val dateState = remember(month) { mutableStateOf("") }; val date by dateState
    val weekdaysState = remember { mutableStateOf(setOf<Int>()) }; val weekdays by weekdaysState
    val startState = remember { mutableStateOf("") }; val start by startState
    val endState = remember { mutableStateOf("") }; val end by endState
    val busyState = remember { mutableStateOf(false) }
    val feedbackState = remember { mutableStateOf("") }
    val failedState = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val clientId = client?.id
    // YearMonth.toString yields "yyyy-MM", so the date must begin with that plus a hyphen. Only
    // the prefix is checked, not the day part.
    val dateMatches = date.startsWith("$month-")
    // A single session needs a date inside the shown month, a recurring one at least one weekday.
    val valid = clientId != null &&
        clock.matches(start) &&
        clock.matches(end) &&
        start < end &&
        if (single) dateMatches else weekdays.isNotEmpty()
    // A change to month or attempts cancels the running load and starts a new one. Clients are
    // fetched first, so if that call fails the appointments are not requested and only the error
    // shows.
    LaunchedEffect(month, attempts) {
        loadError = ""
        try {
            clients = Api.clients()
            rows = ApiCrm.personalTraining(month.toString())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            loadError = e.message ?: "Не удалось загрузить расписание."
        }
    }
    Scaffold(topBar = { ScreenTopBar("Персональные тренировки", onBack) }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            item {
                // attemptsState is the same counter the load effect is keyed on, so bumping it
                // from the form reloads the schedule. monthState lets the form change which month
                // is loaded.
                PersonalTrainingScreenItem(
                    dateState = dateState,
                    dateMatches = dateMatches,
                    valid = valid,
                    clientId = clientId,
                    scope = scope,
                    monthState = monthState,
                    busyState = busyState,
                    clientsState = clientsState,
                    clientMenuState = clientMenuState,
                    clientState = clientState,
                    singleState = singleState,
                    weekdaysState = weekdaysState,
                    startState = startState,
                    endState = endState,
                    feedbackState = feedbackState,
                    failedState = failedState,
                    attemptsState = attemptsState,
                )
            }
            // Precedence: an error hides everything else. Otherwise a null `rows` means the load
            // is still running for this month, because `rows` is remembered per month and starts
            // as null.
            if (loadError.isNotEmpty()) {
                item { LoadErrorMessage(loadError) { attempts += 1 } }
            } else {
                val loaded = rows
                if (loaded == null) {
                    item { ScheduleLoadingPlaceholder() }
                } else {
                    val schedule = loaded.orEmpty()
                    if (schedule.isEmpty()) {
                        item { NoAppointmentsPlaceholder() }
                    } else {
                        // Keying by id keeps each card's expanded state attached to its
                        // appointment across reloads. LazyColumn requires these keys to be unique
                        // and throws on duplicates.
                        items(schedule, key = Appointment::id) { appointment ->
                            AppointmentRow(appointment)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun LoadErrorMessage(message: String, reload: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        AppButton("Повторить", reload, secondary = true)
    }
}

@Composable
private fun ScheduleLoadingPlaceholder() {
    Text(
        "Загружаем расписание…",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun NoAppointmentsPlaceholder() {
    Text("Пока нет записей.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun AppointmentRow(appointment: Appointment) {
    // starts_at must be an ISO-8601 instant with a zone or offset. If parsing fails, `local` is
    // null and the row falls back to the service name with no time.
    val local = runCatching {
        Instant.parse(appointment.starts_at).atZone(ZoneId.systemDefault()).toLocalDateTime()
    }.getOrNull()
    // Cancellation wins over time. When the start could not be parsed the status is empty.
    // Otherwise the start is compared with the device's current local time.
    val status = when {
        appointment.cancelled_at != null -> "отменено"
        local == null -> ""
        local.isBefore(LocalDateTime.now()) -> "состоялось"
        else -> "запланировано"
    }
    // The title is the capitalised weekday followed by the day and abbreviated month, for example
    // "Понедельник, …".
    val title = local?.let { "${it.format(weekdayLabel).replaceFirstChar { c -> c.uppercase() }}, ${it.format(DateTimeFormatter.ofPattern("d MMM", russian))}" }
        ?: appointment.service_name
    // The details list has one to three lines: always the service name, then the full date and
    // time if parsed, then the status if it is non-empty.
    TrainingSessionCard(
        icon = Icons.Filled.FitnessCenter,
        title = title,
        subtitle = "${appointment.service_name}${local?.let { " · ${it.format(DateTimeFormatter.ofPattern("HH:mm"))}" }.orEmpty()} · $status",
        details = listOf(appointment.service_name) + listOfNotNull(local?.let { it.format(DateTimeFormatter.ofPattern("d MMMM yyyy, HH:mm", russian)) }) + listOfNotNull(status.ifEmpty { null }),
        accent = Color(0xFF7E57C2),
    )
}

@Composable
private fun AppButton(text: String, onClick: () -> Unit, secondary: Boolean = false) {
    if (secondary) OutlinedButton(onClick, Modifier.fillMaxWidth()) { Text(text) }
    else Button(onClick, Modifier.fillMaxWidth()) { Text(text) }
}

/** Карточка занятия: иконка, заголовок и строка под ним; нажатие раскрывает подробности. */
@Composable
private fun TrainingSessionCard(icon: ImageVector, title: String, subtitle: String, details: List<String>, accent: Color) {
    // Plain `remember`, not saved, so a card collapses again once it leaves composition, for
    // example after scrolling out of the lazy list.
    var open by remember { mutableStateOf(false) }
    ElevatedCard(onClick = { open = !open }, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(Spacing.md), horizontalArrangement = Arrangement.spacedBy(Spacing.md)) {
            // The icon is decorative, so it has no content description.
            Icon(icon, null, tint = accent)
            Column {
                Text(title, fontWeight = FontWeight.SemiBold)
                MutedText(subtitle)
                if (open) details.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}
