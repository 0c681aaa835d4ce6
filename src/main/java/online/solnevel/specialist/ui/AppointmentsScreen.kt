/*
 * Shows the specialist's appointments, polls the list from Api every 20 seconds, and lets the user
 * confirm, complete, cancel or reschedule entries. AppointmentsScreen owns the list, the status
 * filter and the snackbar. Every action goes through act or a direct Api call, then reloads the
 * list, so each card always reflects the server's state. AppointmentCard renders one entry and
 * asks its caller for actions through callbacks. It opens MoveAppointmentDialog, whose field
 * states are shared with the confirm button by passing the MutableState objects.
 */
package online.solnevel.specialist.ui

import android.content.Intent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.AppFeatures
import online.solnevel.specialist.net.Appointment

/**
 * Maps service codes to display labels; an unknown code is shown raw by the card's lookup
 * fallback.
 */
internal val SERVICE_RU = mapOf(
    "consultation" to "Консультация",
    "training" to "Тренировка",
    "checkup" to "Осмотр",
    "group" to "Групповая",
)
/**
 * Status labels, used by the snackbar after an action; the lookup is by the status the server
 * returns.
 */
internal val STATUS_RU = mapOf(
    "requested" to "Запрос клиента",
    "pending" to "Ожидает",
    "confirmed" to "Подтверждена",
    "cancelled" to "Отменена",
    "completed" to "Завершена",
)

/**
 * Line color of the divider under each card's header row.
 */
private val divider = Color(0xFFE9EEF4)

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AppointmentsScreen(onOpenTraining: (() -> Unit)? = null) {
    // Holds the last successful fetch; a failed reload leaves the previous list in place.
    var appts by remember { mutableStateOf(listOf<Appointment>()) }
    // Starts on the "pending" tab; the values must match the keys in the chip list and the when
    // below.
    var filter by remember { mutableStateOf("pending") }
    var loading by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    val tick = rememberTick()
    // Failures are swallowed, so a network error only keeps stale data and never reaches the
    // snackbar.
    suspend fun load() { runCatching { appts = Api.appointments() } }
    // Runs for as long as the screen is in composition and is cancelled with it. loading turns
    // false after the first attempt even if it failed, so an initial error shows the empty state
    // rather than a permanent skeleton.
    LaunchedEffect(Unit) { while (true) { load(); loading = false; delay(20_000) } }
    // The list reloads before the snackbar, which suspends until it is dismissed; a refusal shows
    // the server's message.
    fun act(id: Int, action: String) = scope.launch {
        // it is the result of apptAction; its status selects the label for the confirmation
        // message.
        runCatching { Api.apptAction(id, action) }
            .onSuccess { load(); snack.showSnackbar("Запись ${STATUS_RU[it.status]?.lowercase()}") }
            .onFailure { snack.showSnackbar(it.message ?: "Ошибка") }
    }

    // The "pending" tab also shows "requested" entries; "all" and any other value show the whole
    // list unfiltered.
    val shown = when (filter) {
        "pending" -> appts.filter { it.status == "pending" || it.status == "requested" }
        "confirmed" -> appts.filter { it.status == "confirmed" }
        else -> appts
    }
    Scaffold(topBar = { ScreenTopBar("Записи",
        actions = { onOpenTraining?.let {
            // The training shortcut appears only when the caller supplies onOpenTraining.
            IconButton(onClick = it) { GymIcon() }
        } },
    ) }, snackbarHost = { SnackbarHost(snack) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            Row(
                Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                listOf("pending" to "Ожидают", "confirmed" to "Подтв.", "all" to "Все")
                    .forEach { (value, label) ->
                        FilterChip(
                            selected = filter == value,
                            onClick = { filter = value },
                            label = { Text(label) },
                        )
                    }
            }
            // Order matters: the skeleton shows until the first load finishes, then the empty
            // state is used for a filter with no matches.
            if (loading) SkeletonList()
            else if (shown.isEmpty()) Box(Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center) {
                EmptyState("📅", "Записей нет",
                    "Здесь появятся заявки и подтверждённые встречи с клиентами",
                    accent = Gold)
            }
            else FadeInContent(false, Modifier.fillMaxSize()) {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Keying by id keeps each row's remembered menuOpen with its appointment when
                    // polling reorders or removes entries.
                    items(shown, key = { it.id }) { a ->
                        val isSess = isSessionAppt(a)
                        // Each row has its own menu flag, so opening one row's menu leaves the
                        // others closed.
                        var menuOpen by remember { mutableStateOf(false) }
                        Box {
                            // Tapping opens the menu only for appointments that are neither
                            // cancelled nor completed; other rows ignore the tap.
                            Column(Modifier.combinedClickable(
                                onClick = { if (isSess) menuOpen = true })) {
                                // Swipe to accept exists only for "pending", not "requested",
                                // although the card's confirm button serves both. Swipe to decline
                                // is offered for every status.
                                SwipeActionRow(
                                    onAccept = if (a.status == "pending")
                                        { { tick(); act(a.id, "confirm") } } else null,
                                    onDecline = { tick(); act(a.id, "cancel") },
                                ) {
                                    AppointmentCard(a,
                                        onAction = { action -> tick(); act(a.id, action) },
                                        onMove = {
                                            scope.launch {
                                                // The move callback only reloads; the reschedule
                                                // itself happens inside the dialog's confirm button
                                                // before onMove is called.
                                                load()
                                            }
                                        })
                                }
                            }
                            DropdownMenu(expanded = menuOpen,
                                onDismissRequest = { menuOpen = false }) {
                                // Proposing a new time is offered for pending and confirmed
                                // entries; requested ones get only the cancel item.
                                if (a.status in arrayOf("pending", "confirmed"))
                                    // load() runs whether or not the reschedule call failed, and
                                    // the error message is shown only after the reload.
                                    DropdownMenuItem(text = { Text("Предложить новое время") },
                                        onClick = {
                                            menuOpen = false
                                            scope.launch { runCatching { Api.apptReschedule(a.id) }.also { load() }.onFailure { snack.showSnackbar(it.message ?: "Ошибка") } }
                                        })
                                DropdownMenuItem(text = { Text("Отменить запись") },
                                    onClick = {
                                        menuOpen = false
                                        act(a.id, "cancel")
                                    })
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Карточка записи с действиями; «Перенести» открывает диалог переноса. */
@Composable
fun AppointmentCard(
    a: Appointment,
    onAction: ((String) -> Unit)?,
    onMove: (() -> Unit)? = null,
) {
    // Needed to start the dial and view intents from the info rows.
    val ctx = LocalContext.current
    var confirmMove by remember { mutableStateOf(false) }
    // «Перенести» — только у подтверждённых записей без папки на Диске.
    val canMove = onMove != null && a.status == "confirmed" &&
        a.disk_folder_created_at.isNullOrBlank()
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank client name falls back to a generic label.
                Text(a.client_name.ifBlank { "Клиент" }, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f))
                StatusChip(a.status)
            }
            HorizontalDivider(color = divider)
            // The date is always shown; formatDate gets the raw scheduled_date.
            InfoRow("📅", "Дата", formatDate(a.scheduled_date))
            // Both null and empty service types hide the row.
            if (!a.service_type.isNullOrEmpty())
                InfoRow("📋", "Услуга", SERVICE_RU[a.service_type] ?: a.service_type)
            when {
                // Most entries show only the start time. A training with a non-blank end time
                // shows a range: for example, training 10:00 with end 11:00 shows "10:00 – 11:00",
                // while a consultation with the same times shows "10:00". No time row appears when
                // scheduled_time is null.
                a.scheduled_time != null &&
                    !(a.service_type == "training" && a.scheduled_end_time.isNotBlank()) ->
                    InfoRow("🕐", "Время", a.scheduled_time)
                a.scheduled_time != null && a.scheduled_end_time.isNotBlank() ->
                    InfoRow("🕐", "Время",
                        "${a.scheduled_time} – ${a.scheduled_end_time}")
            }
            if (!a.client_phone.isNullOrBlank())
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call itself.
                InfoRow("📞", "Телефон", a.client_phone) {
                    ctx.startActivity(Intent(Intent.ACTION_DIAL, "tel:${a.client_phone}".toUri()))
                }
            // Ссылка на онлайн-приём открывается в приложении видеосвязи или браузере.
            if (a.format == "online" && AppFeatures.video && a.video_url.isNotBlank())
                InfoRow("🎥", "Онлайн-приём", a.video_url) {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, a.video_url.toUri()))
                }
            // Клиента попросили предложить другое время (apptReschedule).
            if (!a.reschedule_requested_at.isNullOrBlank())
                Text("🕒 Запрошено новое время", color = goldDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

            // A null onAction hides all action buttons, leaving the card read-only. Cancelled and
            // completed entries get no primary button.
            if (onAction != null) when (a.status) {
                "pending", "requested" -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    PrimaryButton("Подтвердить") { onAction("confirm") }
                }
                "confirmed" -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    PrimaryButton("Завершить") { onAction("complete") }
                }
            }

            if (canMove)
                TextButton(onClick = { confirmMove = true }, Modifier.fillMaxWidth()) {
                    Text("Перенести", color = goldDark, fontWeight = FontWeight.Medium)
                }
            // The cancel button on the card is limited to pending and requested entries; confirmed
            // ones are cancelled from the swipe or the menu.
            if (onAction != null && (a.status == "pending" || a.status == "requested"))
                TextButton(onClick = { onAction("cancel") }, Modifier.fillMaxWidth()) {
                    Text("Отменить запись", color = Danger, fontWeight = FontWeight.SemiBold)
                }
        }
        // Finished or cancelled entries get the locked form of the swipe hint.
        val locked = a.status in setOf("cancelled", "completed")
        SwipeHint(locked)
        }
    }
    // Rendered outside the card so it is not laid out inside the card's column; onMove is checked
    // again because it is nullable.
    if (confirmMove && onMove != null)
        MoveAppointmentDialog(a,
            onDismiss = { confirmMove = false },
            onConfirm = { confirmMove = false; onMove() })
}

/** Диалог переноса записи: дата, время и, для тренировки, время окончания. */
@Composable
private fun MoveAppointmentDialog(
    a: Appointment,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Each field keeps its MutableState object as well as a delegate, so the same state can be
    // handed to MoveAppointmentConfirmButton. Initial values come from the appointment and survive
    // recomposition while the dialog is open.
    val dateState = remember { mutableStateOf(a.scheduled_date) }; var date by dateState
    val startState = remember { mutableStateOf(a.scheduled_time ?: "") }; var timeStart by startState
    val endState = remember { mutableStateOf(a.scheduled_end_time) }; var timeEnd by endState
    // This composable only reads the error; any text comes in through errState, which is handed to
    // the confirm button.
    val errState = remember { mutableStateOf("") }; val err by errState
    val scope = rememberCoroutineScope()

    // Время в формате ЧЧ:ММ; окончание, если задано, должно быть позже начала.
    val hhmm = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")
    // HH:MM strings with leading zeros compare correctly as text: "09:30" < "10:15", so end 10:15
    // after start 09:30 passes. An end time without a start time fails, while both fields blank
    // pass.
    val timeOk = (timeStart.isBlank() || hhmm.matches(timeStart)) &&
        (timeEnd.isBlank() ||
            (hhmm.matches(timeEnd) && timeStart.isNotBlank() && timeEnd > timeStart))

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Перенести запись") },
        text = {
            Column {
                // The client's preferred time is shown only when a note exists.
                if (a.reschedule_note.isNotBlank()) {
                    Text("Клиенту удобно: «${a.reschedule_note}»", color = goldDark, fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                }
                // Date input is delegated to DateField; no date check is done in this dialog.
                DateField("Дата", date, { date = it }, Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = timeStart,
                    onValueChange = { timeStart = it.take(5) },
                    label = { Text("Время") },
                    singleLine = true,
                    isError = !timeOk,
                    modifier = Modifier.fillMaxWidth(),
                )
                // «Время до» — только для тренировки.
                if (a.service_type == "training") {
                    // The end field appears only for trainings, but timeOk still checks timeEnd
                    // for other services. That value comes from the appointment.
                    OutlinedTextField(
                        value = timeEnd,
                        onValueChange = { timeEnd = it.take(5) },
                        label = { Text("Время до") },
                        singleLine = true,
                        isError = !timeOk,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Shown under the fields whenever the confirm button has set a non-blank message.
                if (err.isNotBlank()) Text(err, color = Danger, fontSize = 12.sp)
            }
        },
        confirmButton = { MoveAppointmentConfirmButton(timeOk, scope, a, onConfirm, dateState, startState, endState, errState) },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/** Сеанс ещё впереди: у отменённых и завершённых записей меню действий нет. */
private fun isSessionAppt(a: Appointment) = a.status !in setOf("cancelled", "completed")

/** Вход в персональные тренировки с панели «Записи». */
@Composable
private fun GymIcon() = Icon(Icons.Filled.FitnessCenter, "Персональные тренировки")
