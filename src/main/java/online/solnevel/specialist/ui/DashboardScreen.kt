/*
 * Renders the specialist's home dashboard from the logged-in User and data fetched through Api and
 * ApiCrm. DashboardScreen keeps each fetched block in remembered state and fills it from one
 * reload function. A LaunchedEffect loop and pull-to-refresh both call that function. Each
 * recomposition derives today's appointments and the pending count from the loaded list, then
 * shows cards that depend on specialist_type and on what the data contains. The screen never
 * navigates by itself: every tap goes to a caller-supplied callback. Badge, StatCard and
 * AgencyCard are the helper composables it draws with.
 */
package online.solnevel.specialist.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.net.Appointment
import online.solnevel.specialist.net.ControlTask
import online.solnevel.specialist.net.InactiveClient
import online.solnevel.specialist.net.LicenseStatus
import online.solnevel.specialist.net.RecommendStats
import online.solnevel.specialist.net.User

// Цвета дашборда: шкалы целей, плитка записей, предупреждения и значки статусов записей.
private val colorKpd = emerald
private val colorRating = Gold
private val colorPreConsult = SecondaryGreen
private val colorAdherence = Green
private val colorError = Danger
private val colorWarn = amber
private val eco = Color(0xFF52B788)
/**
 * Appointment status to badge colour; statuses missing here fall back to Green where the map is
 * read, and "cancelled" never reaches it because today's list drops it.
 */
private val APPT_COLOR = mapOf(
    "requested" to goldDark, "pending" to goldDark, "confirmed" to emerald, "completed" to SecondaryGreen,
)

// КПД в процентах для шкалы 0–100; null, пока сервер его не посчитал.
private fun effectivenessScore(u: User) = u.avg_effectiveness?.coerceIn(0.0, 100.0)

/**
 * The parameter user is read directly on every recomposition, so goal, licence and trainer
 * sections change only when the caller passes a new User; notification count likewise comes from
 * outside.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    user: User, unreadNotifs: Int,
    onOpenNotifications: () -> Unit,
    onOpenAppointments: () -> Unit,
    onOpenChat: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenGym: () -> Unit = {},
    onOpenClients: () -> Unit = {},
    onOpenControl: () -> Unit = {},
    onOpenLicense: () -> Unit = {},
) {
    // Each block keeps its last successful value, since reload assigns only after a call returns;
    // a failed call leaves the earlier data on screen rather than clearing it.
    var appts by remember { mutableStateOf<List<Appointment>>(emptyList()) }
    var unreadChat by remember { mutableStateOf(0) }
    var pendingReq by remember { mutableStateOf(0) }
    var gym by remember { mutableStateOf<List<Api.GymSlot>>(emptyList()) }
    var recStats by remember { mutableStateOf<RecommendStats?>(null) }
    var inactiveClients by remember { mutableStateOf<List<InactiveClient>>(emptyList()) }
    var control by remember { mutableStateOf<List<ControlTask>>(emptyList()) }
    var license by remember { mutableStateOf<LicenseStatus?>(null) }
    var pendingPayout by remember { mutableStateOf<Double?>(null) }
    // Saveable so the agency card stays hidden after acceptance, including across configuration
    // changes, even while the passed user still reports document_accepted as false.
    var agencyAccepted by rememberSaveable { mutableStateOf(false) }
    // True only until the first reload finishes; after that the content is shown and later reloads
    // update it in place.
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Сбой в первой группе запросов пропускает её остаток; остальные блоки независимы.
    suspend fun reload() {
        // Assignments run in order, so if appointments() throws, the chat and request counts keep
        // their old values; the gym call is made only for trainers.
        runCatching {
            appts = Api.appointments()
            unreadChat = Api.unreadCount()
            pendingReq = Api.pendingRequestsCount()
            if (user.specialist_type == "trainer") gym = Api.gymOverview()
        }
        runCatching { recStats = Api.recommendStats() }
        runCatching { inactiveClients = Api.inactiveClients() }
        // Tasks with status "done" are dropped here, so the control card appears only while
        // unfinished tasks remain.
        runCatching { control = ApiCrm.controlTasks().filter { it.status != "done" } }
        // Licence status is fetched only for doctors; for others license stays null and its card
        // never shows.
        if (user.specialist_type == "doctor") runCatching { license = ApiCrm.license().status }
        runCatching { pendingPayout = ApiCrm.earnings().summary.pending }
    }

    // Обновление данных каждые 20 секунд.
    LaunchedEffect(Unit) {
        // Runs for as long as the screen is in composition; leaving it cancels the effect and so
        // the loop, and re-entering starts a fresh one.
        while (true) {
            reload()
            // Set after every pass, but only the first pass changes anything, switching from the
            // spinner to the content.
            loading = false
            delay(20_000)
        }
    }

    // LocalDate.toString gives the ISO year-month-day form, so the filter below assumes
    // scheduled_date uses the same text form and compares strings exactly.
    val today = LocalDate.now().toString()
    // Recomputed on each recomposition from the full list; cancelled appointments are excluded,
    // every other status counts.
    val todayAppts = appts.filter { it.scheduled_date == today && it.status != "cancelled" }
    // Counts over all loaded appointments, not only today's, and only the exact status "pending",
    // so "requested" entries are not included.
    val pendingCount = appts.count { it.status == "pending" }

    Scaffold(topBar = {
        TopAppBar(
            title = {
                Column {
                    Text("Кабинет специалиста")
                    // Blank name parts are dropped before joining, so a missing last name leaves
                    // no trailing space; if both are blank the subtitle is skipped.
                    val name = listOf(user.first_name, user.last_name).filter { it.isNotBlank() }.joinToString(" ")
                    if (name.isNotBlank()) Text(name, fontSize = 12.sp, color = MaterialTheme.colorScheme.outline)
                }
            },
            actions = {
                Badge(count = unreadNotifs) {
                    IconButton(onClick = onOpenNotifications) { Icon(Icons.Outlined.Notifications, "Уведомления") }
                }
                IconButton(onClick = onOpenProfile) { Icon(Icons.Outlined.Person, "Профиль") }
            }
        )
    }) { padding ->
        if (loading) Loading(padding)
        else PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { scope.launch { refreshing = true; reload(); refreshing = false } },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) { Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(Spacing.xxl)
        ) {
            // Статус-полоса: КПД, wellness-индекс, сумма к выплате и записи на сегодня.
            MetricsRow(listOf(
                MetricTile("⚡ КПД", "${user.avg_effectiveness ?: "—"}", emerald),
                MetricTile("⭐ Wellness-индекс", "${user.rating ?: "—"}", Green),
                MetricTile("К выплате", pendingPayout?.let { fmtMoney(it) } ?: "—", amber),
                MetricTile("Сегодня записей", "${todayAppts.size}", eco),
            ))

            // Shown only while neither the server flag nor the local acceptance flag is set; the
            // callback sets the local flag once acceptance succeeds.
            if (!user.document_accepted && !agencyAccepted) AgencyCard { agencyAccepted = true }

            // Цели и показатели
            Card { Column(Modifier.padding(18.dp)) {
                Text("Цели и показатели", fontWeight = FontWeight.SemiBold); Spacer(Modifier.height(6.dp))
                if (user.is_specialist) {
                    // Score is clamped to 0–100, so 130 draws as 100 and -5 as 0; a null score
                    // draws as 0.0 while the tile above shows a dash.
                    Progress("КПД", effectivenessScore(user) ?: 0.0, 100.0, "%", colorKpd)
                    // Whole numbers print without a fraction, so 4.0 becomes "4" and 4.5 stays
                    // "4.5"; null becomes a dash, giving a range such as "4–5" or "—–5".
                    fun ratingBound(v: Double?) = v?.let { if (it == it.toLong().toDouble()) "${it.toLong()}" else "$it" } ?: "—"
                    Progress("Avg Rating", ratingBound(user.target_rating_min) + "–" + ratingBound(user.target_rating_max), 2.5, "", colorRating)
                    val type = user.specialist_type
                    // Doctors and nutritionists see the pre-consult target; every other type,
                    // including trainers, sees the program adherence target.
                    if (type == "doctor" || type == "nutritionist")
                        Progress("Pre-consult рейтинг", user.pre_consult_target?.let { "≥ $it" } ?: "—", 99.0, "%", colorPreConsult)
                    else
                        Progress("Program adherence", user.program_adherence_target?.let { "≥ $it" } ?: "—", 99.0, "%", colorAdherence)
                } else {
                    // Unverified specialists get this note instead of any goal bars.
                    Text("Появятся после верификации", fontSize = 12.sp, color = MaterialTheme.colorScheme.outline)
                }
            }}

            // Статус лицензии (только врачи)
            if (user.specialist_type == "doctor" && license != null && (license!!.expiringSoon || !license!!.hasActive)) {
                Card(onClick = onOpenLicense) { Row(Modifier.padding(Spacing.lg), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // The days-left suffix binds to the else branch only, so it is added to
                        // the expiring message and not to the not-renewed one, e.g. "Лицензия
                        // истекает — осталось 12 дн.".
                        Text(if (!license!!.hasActive) "Лицензия не продлена" else "Лицензия истекает"
                            + (license!!.daysLeft?.let { " — осталось $it дн." } ?: ""),
                            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                            color = if (!license!!.hasActive) colorError else colorWarn)
                        Text("Нажмите, чтобы продлить", fontSize = 11.sp, color = MaterialTheme.colorScheme.outline)
                    }
                    Icon(Icons.Outlined.ChevronRight, null)
                }}
            }

            // Контрольные задачи от администратора
            if (control.isNotEmpty()) Card {
                Column(Modifier.padding(18.dp)) {
                    Text("📣 Контрольные задачи от администратора", fontWeight = FontWeight.SemiBold)
                    // At most three open tasks are listed in server order; the button below leads
                    // to the full list.
                    control.take(3).forEach { t ->
                        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(t.title, fontSize = 13.sp)
                                Text("${if (t.overdue) "Просрочено · " else ""}по ${formatDate(t.due_at)}",
                                    fontSize = 11.sp, color = if (t.overdue) colorError else MaterialTheme.colorScheme.outline)
                            }
                            // Overdue takes precedence over status, so an overdue in_progress task
                            // shows "просрочено" in the error colour.
                            MiniBadge(if (t.overdue) "просрочено" else if (t.status == "in_progress") "в работе" else "открыто",
                                if (t.overdue) colorError else emerald)
                        }
                    }
                    TextButton(onClick = onOpenControl) { Text("Все задачи") }
                }
            }

            // Напоминания по рекомендациям и давно не приходившим клиентам
            if (recStats != null && (recStats!!.pending_total > 0 || recStats!!.expiring_soon > 0)) Card {
                Column(Modifier.padding(18.dp)) {
                    Text("📋 Рекомендации клиентам", fontWeight = FontWeight.SemiBold)
                    Text("В приложении нет переходов — напомните клиенту вручную в чате.",
                        fontSize = 12.sp, color = MaterialTheme.colorScheme.outline)
                    Text("Ждут ответа клиента: ${recStats!!.pending_total}", fontSize = 13.sp)
                    if (recStats!!.expiring_soon > 0) Text("из них истекают в ближайшие 3 дня: ${recStats!!.expiring_soon}",
                        fontSize = 13.sp, color = colorWarn)
                    if (inactiveClients.isNotEmpty()) {
                        Text("Давно не приходили:", fontSize = 12.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 6.dp))
                        // At most five clients; null name parts are skipped, a result of only
                        // blanks falls back to "Клиент", and an unknown day count shows "?".
                        inactiveClients.take(5).forEach { c ->
                            Row(Modifier.padding(top = 2.dp)) {
                                Text("${listOfNotNull(c.first_name, c.last_name).joinToString(" ").ifBlank { "Клиент" }}",
                                    fontSize = 12.sp, modifier = Modifier.weight(1f))
                                Text("${c.days_inactive ?: "?"} дн.", fontSize = 12.sp, color = MaterialTheme.colorScheme.outline)
                            }
                        }
                    }
                    TextButton(onClick = onOpenClients) { Text("Все клиенты") }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
                // Both the request card and the pending-appointments card lead to the appointments
                // screen; each card is highlighted only when its count is above zero.
                StatCard("Запрос специалиста", "$pendingReq", Icons.Outlined.PersonAdd, pendingReq > 0, Modifier.fillMaxWidth()) { onOpenAppointments() }
                StatCard("Непрочитанные сообщения", "$unreadChat", Icons.Outlined.ChatBubbleOutline, unreadChat > 0, Modifier.fillMaxWidth()) { onOpenChat() }
                StatCard("Записи ожидают подтверждения", "$pendingCount", Icons.Outlined.CalendarToday, pendingCount > 0, Modifier.fillMaxWidth()) { onOpenAppointments() }
            }

            if (user.specialist_type == "trainer") {
                SectionHeader("Мои залы", action = { TextButton(onClick = onOpenGym) { Text("Все залы") } })
                // Trainer section: with no gym data, including when gymOverview failed on every
                // reload, a prompt is shown instead of rows.
                if (gym.isEmpty()) EmptyState("Назначь специалиста в залы, чтобы следить за рабочими часами всей команды")
                else gym.take(3).forEach { g ->
                    Card(modifier = Modifier.fillMaxWidth(), onClick = onOpenGym) { Row(
                        Modifier.padding(Spacing.xl),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Column(Modifier.weight(1f)) { Text(g.facility_name, fontSize = 14.sp, fontWeight = FontWeight.Medium) }
                        // Utilization is a fraction, so 0.873 shows as 87%; values of 0.9 and
                        // above switch to the error colour, and null counts as 0%.
                        MetricPill("Загрузка", "${((g.utilization ?: 0.0) * 100).roundToInt()}%", color = if ((g.utilization ?: 0.0) >= 0.9) colorError else Green)
                    } }
                }
            }

            SectionHeader("Сегодня")
            if (todayAppts.isEmpty()) {
                Card(modifier = Modifier.fillMaxWidth()) { Text(
                    "Сегодня записей нет — отдыхайте или обновите слоты",
                    modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.outline, fontSize = 13.sp
                ) }
            } else todayAppts.forEach { a ->
                Card(modifier = Modifier.fillMaxWidth(), onClick = onOpenAppointments) { Row(
                    Modifier.padding(Spacing.xl),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        // take(5) trims a server time like "09:30:00" to "09:30"; a missing time
                        // shows a dash.
                        Text(a.scheduled_time?.take(5) ?: "—", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(a.client_name ?: "Клиент", fontSize = 12.sp, color = MaterialTheme.colorScheme.outline)
                    }
                    // Russian label comes from STATUS_RU, falling back to the raw status text when
                    // no translation exists.
                    MiniBadge(STATUS_RU[a.status] ?: a.status, APPT_COLOR[a.status] ?: Green)
                } }
            }
        } }
    }
}

/** Значок с числом непрочитанных над [content]; при нуле значка нет. */
@Composable
private fun Badge(count: Int, content: @Composable () -> Unit) {
    // The Material badge is fully qualified because this private function named Badge would
    // otherwise be called recursively.
    BadgedBox(badge = { if (count > 0) androidx.compose.material3.Badge { Text("$count") } }) { content() }
}

/**
 * Card of fixed 110dp height with the number and icon on top and the label pushed to the bottom by
 * the weighted spacer.
 */
@Composable
private fun StatCard(
    label: String, value: String, icon: ImageVector, highlight: Boolean,
    modifier: Modifier = Modifier, onClick: () -> Unit,
) {
    // Highlighted cards get a faint green container; others use the default elevated colours.
    ElevatedCard(
        modifier = modifier.height(110.dp), onClick = onClick,
        colors = if (highlight)
            CardDefaults.elevatedCardColors(containerColor = Green.copy(alpha = 0.14f))
        else CardDefaults.elevatedCardColors()
    ) {
        Column(Modifier.padding(Spacing.lg).fillMaxSize()) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(value, color = Green, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.weight(1f))
                Box(
                    Modifier
                        .size(32.dp)
                        .background(Green.copy(alpha = 0.16f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(icon, null, modifier = Modifier.size(16.dp), tint = Green)
                }
            }
            Spacer(Modifier.weight(1f))
            Text(label, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Lets the specialist read and accept the agency agreement; it reports success only through
 * onAccepted and keeps its busy and error state to itself.
 */
@Composable
internal fun AgencyCard(onAccepted: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text("Примите агентский договор", fontWeight = FontWeight.Bold)
            Text("Площадка принимает оплату клиентов от вашего имени и перечисляет её вам за вычетом вознаграждения. Пока договор не принят, выплаты не проводятся.",
                fontSize = 13.sp, color = MaterialTheme.colorScheme.outline)
            Row(verticalAlignment = Alignment.Top) {
                // Opens the agreement page under Api.BASE in whatever app handles ACTION_VIEW for
                // that link.
                TextButton(onClick = {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("${Api.BASE}/documents/agency")))
                }) { Text("Читать договор") }
                // Disabled while a request is running so repeated taps do not send duplicate
                // acceptances; the old error is cleared at each attempt.
                Button(enabled = !busy, onClick = {
                    busy = true; error = ""
                    scope.launch {
                        try {
                            Api.acceptAgency()
                            // Called only after acceptAgency returns without throwing, so the
                            // parent hides the card only on success.
                            onAccepted()
                        } catch (e: Exception) {
                            // The exception text is shown as is; a message-less exception gets the
                            // generic failure text.
                            error = e.message ?: "Не удалось принять договор"
                        } finally {
                            // Reset in finally so the button is usable again after both success
                            // and failure.
                            busy = false
                        }
                    }
                }) { Text("Принять договор") }
            }
            if (error.isNotBlank()) Text(error, color = Danger, fontSize = 12.sp)
        }
    }
}
