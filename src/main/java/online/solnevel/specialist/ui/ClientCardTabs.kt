/*
 * Each tab keeps its data in remembered state that starts as null or unloaded. A LaunchedEffect
 * keyed on the client id fills that state from ApiCrm, and SkeletonList shows until then. Requests
 * are wrapped in runCatching, so a failure becomes an empty list, a default object or an error
 * text instead of an exception. Editing happens in an inline form or a full-screen dialog. It
 * launches the request on a remembered coroutine scope, disables its button while busy and, on
 * success, closes and reloads the tab's list. The macros tab loads its options once, then a second
 * effect recounts whenever a chip changes.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDate
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.net.ApiException
import online.solnevel.specialist.net.ControlTask
import online.solnevel.specialist.net.CycleData
import online.solnevel.specialist.net.ImagingStudy
import online.solnevel.specialist.net.LicenseStatus
import online.solnevel.specialist.net.MacroOption
import online.solnevel.specialist.net.MacroOptions
import online.solnevel.specialist.net.Macros
import online.solnevel.specialist.net.Prescription
import online.solnevel.specialist.net.WorkoutDay
import online.solnevel.specialist.net.WorkoutLog

// The client card's tabs that stand on their own data: control, drugs, imaging, workouts, cycle
// and macros.

// --- Контроль ---------------------

/** Виды контрольных задач; задачу «анализы» сервер закрывает сам, когда внесут сдачу. */
private val CONTROL_TYPES = mapOf(
    "analysis" to "Анализы",
    "visit" to "Приём",
    "measure" to "Замеры",
    "other" to "Другое",
)

/** Задачи клиента заново с сервера; при ошибке список остаётся прежним. */
internal suspend fun reload(cid: Int, tasks: MutableState<List<ControlTask>>) {
    // runCatching catches every Throwable, so callers never see an exception from this call; only
    // a successful response replaces the value.
    runCatching { ApiCrm.controlTasks(cid) }.onSuccess { tasks.value = it }
}

@Composable
internal fun ControlTabView(cid: Int) {
    // Holds the last loaded list. The rows and the form both read it, and the form receives this
    // same state so it can replace it.
    val tasks = remember { mutableStateOf<List<ControlTask>>(emptyList()) }
    // This is a separate flag rather than a nullable list, so a failed first load still leaves the
    // skeleton and shows the empty-list text. It is not reset when cid changes, so the previous
    // client's tasks stay on screen until the new load finishes.
    val loaded = remember { mutableStateOf(false) }
    val adding = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on cid, so opening another client cancels the running load and starts a new one.
    LaunchedEffect(cid) {
        reload(cid, tasks)
        loaded.value = true
    }
    // An early return from the composable means nothing below is drawn until the first load
    // finishes.
    if (!loaded.value) {
        SkeletonList()
        return
    }
    val list = tasks.value
    LazyColumn(contentPadding = PaddingValues(Spacing.lg)) {
        // The top item is either the open form or the add button. Both get the same adding flag,
        // so setting it to true swaps the button for the form, and setting it to false swaps back.
        item { if (adding.value) ControlForm(cid, adding, tasks) else with(AddControlItem(adding)) { Content() } }
        if (list.isEmpty()) item { MutedText("Задач пока нет.") }
        // Every row gets the same list snapshot and its index. It also gets the scope, cid and
        // tasks state it was built with.
        items(list.size) { i -> with(ControlTaskItems(list, scope, cid, tasks)) { Content(i) } }
    }
}

// The new task's form: due date, type, title and comment; it closes once the task is created.
@Composable
private fun ControlForm(cid: Int, adding: MutableState<Boolean>, tasks: MutableState<List<ControlTask>>) {
    // LocalDate.toString gives the ISO yyyy-MM-dd form, which is what the date field starts with.
    val due = remember { mutableStateOf(LocalDate.now().toString()) }
    // mapOf keeps insertion order, so the first key is "analysis" and the chips appear in the
    // order declared.
    val type = remember { mutableStateOf(CONTROL_TYPES.keys.first()) }
    val title = remember { mutableStateOf("") }
    val comment = remember { mutableStateOf("") }
    // Empty means no error. It is cleared at each press, so an old message never stays beside a
    // new attempt.
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    ElevatedCard(Modifier.fillMaxWidth().padding(bottom = Spacing.md)) {
        Column(Modifier.padding(14.dp)) {
            DateField("Срок", due.value, { due.value = it }, Modifier.fillMaxWidth())
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CONTROL_TYPES.forEach { (k, v) ->
                    FilterChip(selected = type.value == k, onClick = { type.value = k }, label = { Text(v) }, shape = pill)
                }
            }
            OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text("Задача") }, singleLine = true, shape = FieldShape)
            OutlinedTextField(comment.value, { comment.value = it }, Modifier.fillMaxWidth().padding(top = Spacing.sm), label = { Text("Комментарий") }, minLines = 2, shape = FieldShape)
            if (error.value.isNotBlank()) Text(error.value, color = Danger, fontSize = 13.sp)
            Row(Modifier.padding(top = Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
                // Cancel only hides the form. All fields live in this composable's remembered
                // state, so reopening the form starts from defaults again.
                TextButton(onClick = { adding.value = false }) { Text("Отмена") }
                Spacer(Modifier.weight(1f))
                // The button is enabled only when the title is non-blank and no request is
                // running. busy is set in the click handler before the coroutine starts, so a
                // second tap cannot send a duplicate.
                Button(
                    onClick = {
                        busy.value = true; error.value = ""
                        scope.launch {
                            createControlAndReload(cid, due, type, title, comment, adding, tasks, error)
                            // This runs once the call returns, which re-enables the button if the
                            // form is still shown after a failure.
                            busy.value = false
                        }
                    },
                    enabled = title.value.isNotBlank() && !busy.value,
                    shape = pill,
                ) { Text("Поставить") }
            }
        }
    }
}

/**
 * Одна контрольная задача: название, вид и срок (красным, если просрочена), отметка о выполнении
 * и, если передано onDelete, удаление.
 */
@Composable
fun ControlTaskRow(task: ControlTask, isOverdue: Boolean, onDone: () -> Unit, onDelete: (() -> Unit)?) {
    // An unknown type code is shown as it stands. For example, "call" has no entry, so "call" is
    // displayed.
    val type = CONTROL_TYPES[task.task_type] ?: task.task_type
    ElevatedCard(Modifier.fillMaxWidth().padding(bottom = Spacing.sm)) {
        Row(Modifier.padding(start = 14.dp, top = 10.dp, bottom = 10.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // With a blank title, the type label becomes the heading, so the row never shows
                // an empty line.
                Text(task.title.ifBlank { type }, fontWeight = FontWeight.SemiBold)
                Text(
                    "$type · срок ${formatDate(task.due_date)}",
                    color = if (isOverdue || task.status == "overdue") Danger else MaterialTheme.colorScheme.outline,
                    fontSize = 12.sp,
                )
                if (task.comment.isNotBlank()) MutedText(task.comment)
            }
            // A done task shows a static label in place of the button, so it cannot be marked
            // twice from this row.
            if (task.status == "done") Text("выполнено", color = GreenDark, fontSize = 12.sp)
            else TextButton(onClick = onDone) { Text("Выполнено") }
            // The delete button is drawn only when the caller passes onDelete, so read-only lists
            // can pass null.
            if (onDelete != null) {
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "Удалить") }
            }
        }
    }
}

// --- Препараты --------------------

/** Вкладка «Препараты»: назначения клиента; новое фиксирует только врач с правом практики. */
@Composable
internal fun DrugsTabView(cid: Int, isDoctor: Boolean, canPractice: Boolean, license: LicenseStatus?) {
    // null means "not loaded yet", which is different from an empty list and keeps the skeleton
    // showing.
    val list = remember { mutableStateOf<List<Prescription>?>(null) }
    val adding = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A failed load shows an empty list instead of the skeleton.
    suspend fun reload() {
        list.value = runCatching { ApiCrm.prescriptions(cid) }.getOrDefault(emptyList())
    }
    LaunchedEffect(cid) { reload() }
    // run with return leaves the whole composable, so the list below is skipped while loading.
    val rx = list.value ?: run {
        SkeletonList()
        return
    }
    LazyColumn(contentPadding = PaddingValues(Spacing.lg)) {
        // There are three cases. A doctor who can practise gets the button; a doctor who cannot
        // gets a notice; anyone else gets neither.
        if (isDoctor && canPractice) {
            item {
                Button(onClick = { adding.value = true }, shape = pill) { Text("Зафиксировать назначение") }
                Spacer(Modifier.height(Spacing.md))
            }
        } else if (isDoctor) {
            // A blank server message counts as missing, so the fixed wording is shown instead.
            item { NoticeBox(license?.message?.takeIf { it.isNotBlank() } ?: "Назначения фиксирует врач с подтверждённой лицензией.", Gold) }
        }
        if (rx.isEmpty()) item { MutedText("Назначений нет.") }
        items(rx.size) { i -> PrescriptionCard(rx[i]) }
    }
    // The dialog sits outside the LazyColumn and is shown by the adding flag. onSaved closes it
    // first, then reloads on the scope, because the callback itself cannot suspend.
    if (adding.value) {
        PrescribeDialog(cid, { adding.value = false }) {
            adding.value = false
            scope.launch { reload() }
        }
    }
}

@Composable
private fun PrescriptionCard(p: Prescription) {
    ElevatedCard(Modifier.fillMaxWidth().padding(bottom = Spacing.sm)) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(p.drug_name, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                // Only the visibility value "doctor" gets the lock. Every other value, such as
                // "care_team", shows no icon.
                if (p.visibility == "doctor") {
                    Icon(Icons.Default.Lock, "Только врач", Modifier.size(14.dp), tint = MaterialTheme.colorScheme.outline)
                }
            }
            // Blank parts are dropped before joining. Dosage alone shows without a separator, and
            // if both are blank the line is empty.
            Text(listOf(p.dosage, p.regimen).filter { it.isNotBlank() }.joinToString(" · "))
            MutedText(
                listOfNotNull(
                    p.start_date.takeIf { it.isNotBlank() }?.let { formatDate(it) + if (p.end_date.isBlank()) "" else " — " + formatDate(p.end_date) },
                    p.cancelled_at?.let { "отменено " + formatDate(it) },
                    p.doctor_name.takeIf { it.isNotBlank() },
                ).joinToString(" · "),
            )
            // The date is formatted only when present, and orEmpty turns a missing one into "" so
            // the filter drops it with any blank place or note.
            val basis = listOf(p.basis_date.takeIf { it.isNotBlank() }?.let { formatDate(it) }.orEmpty(), p.basis_place, p.basis_note)
                .filter { it.isNotBlank() }
            if (basis.isNotEmpty()) MutedText("Основание: " + basis.joinToString(", "))
            // A non-null timestamp is all that is checked; its value is not shown.
            if (p.strong_confirmed_at != null) MutedText("Рецепт выписан на очном приёме")
            if (p.comment.isNotBlank()) Text(p.comment, fontSize = 13.sp)
        }
    }
}

// The prescription form in a full-screen dialog; its states live here, the form only shows them.
@Composable
private fun PrescribeDialog(cid: Int, onDismiss: () -> Unit, onSaved: () -> Unit) {
    // Defaults to "visit" as the basis. The basis date starts as today in ISO form, like the start
    // date.
    val basis = remember { mutableStateOf("visit") }
    val basisDate = remember { mutableStateOf(LocalDate.now().toString()) }
    val basisPlace = remember { mutableStateOf("") }
    val basisNote = remember { mutableStateOf("") }
    val expanded = remember { mutableStateOf(false) }
    // Each pair is a drug name and its category. Recent drugs carry an empty category.
    val suggestions = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val drug = remember { mutableStateOf("") }
    val dosage = remember { mutableStateOf("") }
    val regimen = remember { mutableStateOf("") }
    val start = remember { mutableStateOf(LocalDate.now().toString()) }
    val end = remember { mutableStateOf("") }
    val comment = remember { mutableStateOf("") }
    val secret = remember { mutableStateOf(false) }
    // Becomes true only after the server refuses with 409; see submitPrescription. The notice and
    // checkbox depend on it.
    val needStrong = remember { mutableStateOf(false) }
    val strong = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Remembered without keys, so the content object is built once and keeps the callbacks and cid
    // from the first composition. The states it holds stay the same objects because they are
    // remembered too.
    val content = remember {
        ClientCardPrescribeContent(
            onDismiss, basis, basisDate, basisPlace, basisNote, expanded, suggestions, drug, dosage, regimen,
            start, end, comment, secret, needStrong, strong, error, scope, cid, onSaved, busy,
        )
    }
    // usePlatformDefaultWidth = false lifts the platform's dialog width limit, so the Surface can
    // fill the screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { content() }
    }
}

/**
 * The drug field with the catalogue's suggestions (name and category); a blank field offers the
 * drugs recently prescribed. Picking one fills the field and closes the menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.drugSuggestionsMenu(
    drug: MutableState<String>,
    expanded: MutableState<Boolean>,
    suggestions: MutableState<List<Pair<String, String>>>,
) {
    // Keyed on the text, so each keystroke cancels the pending request and starts one with the new
    // query. A failure gives an empty list, which hides the menu.
    LaunchedEffect(drug.value) {
        val q = drug.value.trim()
        suggestions.value = runCatching { ApiCrm.drugs(q) }
            .map { c -> if (q.isEmpty()) c.recent.map { it to "" } else c.items.map { it.name to it.category } }
            .getOrDefault(emptyList())
    }
    OutlinedTextField(
        value = drug.value,
        onValueChange = { drug.value = it; expanded.value = true },
        label = { Text("Препарат *") },
        singleLine = true,
        shape = FieldShape,
        modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryEditable, enabled = true),
    )
    // The menu opens only when it was asked for and there is something to show.
    ExposedDropdownMenu(expanded = expanded.value && suggestions.value.isNotEmpty(), onDismissRequest = { expanded.value = false }) {
        suggestions.value.forEach { (name, category) ->
            DropdownMenuItem(
                text = { Text(if (category.isBlank()) name else "$name · $category") },
                onClick = { drug.value = name; expanded.value = false },
            )
        }
    }
}

/**
 * Sends the prescription; "doctor" visibility when it is for the doctor only. The server refuses
 * a strong drug without the confirmation with 409: the notice and the checkbox then show. Its
 * detail is the error under the form.
 */
internal suspend fun submitPrescription(
    cid: Int, drug: MutableState<String>, dosage: MutableState<String>, regimen: MutableState<String>,
    start: MutableState<String>, end: MutableState<String>, comment: MutableState<String>,
    secret: MutableState<Boolean>, strong: MutableState<Boolean>, basis: MutableState<String>,
    basisDate: MutableState<String>, basisPlace: MutableState<String>, basisNote: MutableState<String>,
    onSaved: () -> Unit, needStrong: MutableState<Boolean>, error: MutableState<String>, busy: MutableState<Boolean>,
) {
    runCatching {
        // Text fields are trimmed, but the dates are sent as entered. The secret flag picks
        // "doctor" or "care_team" visibility.
        ApiCrm.prescribe(
            cid, drug.value.trim(), dosage.value.trim(), regimen.value.trim(), start.value, end.value,
            comment.value.trim(), if (secret.value) "doctor" else "care_team", strong.value,
            basis.value, basisDate.value, basisPlace.value.trim(), basisNote.value.trim(),
        )
    }.onSuccess { onSaved() }.onFailure {
        // A 409 reveals the strong-drug checkbox. Nothing here resets it, so it stays visible for
        // later attempts.
        if ((it as? ApiException)?.code == 409) needStrong.value = true
        // The exception's message is the error text, or a fixed word when it has none.
        error.value = it.message ?: "Ошибка"
    }
    // busy is cleared on both paths, after onSaved has already run on success.
    busy.value = false
}

// --- Исследования -----------------

/** Вкладка «Исследования» (врачи): исследования клиента с файлами и прошлым заключением. */
@Composable
internal fun ImagingTabView(cid: Int) {
    val list = remember { mutableStateOf<List<ImagingStudy>?>(null) }
    // A failed load becomes an empty list, which shows the "none yet" text instead of the
    // skeleton.
    LaunchedEffect(cid) { list.value = runCatching { ApiCrm.imaging(cid) }.getOrDefault(emptyList()) }
    val studies = list.value ?: run {
        SkeletonList()
        return
    }
    // The handler is read during composition, because click lambdas cannot read composition
    // locals.
    val uri = LocalUriHandler.current
    LazyColumn(contentPadding = PaddingValues(Spacing.lg)) {
        if (studies.isEmpty()) item { MutedText("Исследований пока нет.") }
        items(studies.size) { i ->
            val s = studies[i]
            ElevatedCard(Modifier.fillMaxWidth().padding(bottom = Spacing.sm)) {
                Column(Modifier.padding(14.dp)) {
                    Text(s.study_type, fontWeight = FontWeight.Bold)
                    MutedText(formatDate(s.date) + if (s.clinic.isBlank()) "" else " · ${s.clinic}")
                    if (s.conclusion.isNotBlank()) Text(s.conclusion, Modifier.padding(top = 6.dp))
                    if (s.comment.isNotBlank()) MutedText(s.comment)
                    // A file opens from the server in the system viewer.
                    s.files.forEach { f ->
                        TextButton(onClick = { uri.openUri(Api.BASE + f.file_path) }, contentPadding = PaddingValues(0.dp)) {
                            // The link opens Api.BASE joined with the file path. A blank title
                            // falls back to the path after its last slash, so "scans/mri.pdf"
                            // shows as "mri.pdf".
                            Text(f.title.ifBlank { f.file_path.substringAfterLast('/') })
                        }
                    }
                    // The earlier conclusion appears only when the server sent one, together with
                    // its date.
                    if (s.prev_conclusion.isNotBlank()) {
                        Spacer(Modifier.height(Spacing.sm))
                        NoticeBox("Прошлое заключение (${formatDate(s.prev_date)}): ${s.prev_conclusion}", Gold)
                    }
                }
            }
        }
    }
}

// --- Тренировки -------------------

/** Строка редактора тренировки: поля как введены, числа разбираются при сохранении. */
internal data class SetRow(
    val name: String = "",
    val weight: String = "",
    val reps: String = "",
    val sets: String = "",
)

/** Упражнения дня через запятую и объём, если он есть. */
internal fun workoutDayTitle(d: WorkoutDay): String =
    d.items.joinToString(", ") { it.name }.ifBlank { "Без упражнений" } +
        if (d.volume > 0) " · объём ${fmtNum(d.volume)} кг" else ""

/** Журнал заново; при ошибке показывается пустой. */
internal suspend fun workoutsTabViewReload(cid: Int, log: MutableState<WorkoutLog?>) {
    // On failure it stores a default WorkoutLog, not null, so the skeleton gives way to an empty
    // journal.
    log.value = runCatching { ApiCrm.workoutLog(cid) }.getOrDefault(WorkoutLog())
}

/** Вкладка «Тренировки»: журнал по дням; день открывается в редакторе, «+» — новый день. */
@Composable
internal fun WorkoutsTabView(cid: Int) {
    val log = remember { mutableStateOf<WorkoutLog?>(null) }
    // non-null shows the editor for that day in place of the journal; null shows the journal.
    val editing = remember { mutableStateOf<WorkoutDay?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(cid) { workoutsTabViewReload(cid, log) }
    val journal = log.value ?: run {
        SkeletonList()
        return
    }
    val day = editing.value
    if (day != null) {
        // The editor starts from the day's sets, or from one blank row for a new day.
        val sets = remember(day) {
            // Numbers become text for editing, and null becomes "". A weight such as 80.0 becomes
            // "80", while 82.5 stays "82.5". remember(day) rebuilds the rows when another day
            // opens.
            day.items.map { SetRow(it.name, it.weight?.toString()?.removeSuffix(".0").orEmpty(), it.reps?.toString().orEmpty(), it.sets?.toString().orEmpty()) }
                .ifEmpty { listOf(SetRow()) }.toMutableStateList()
        }
        val date = remember(day) { mutableStateOf(day.date) }
        // The editor gets the log state along with the scope and the editing flag. The return
        // keeps the journal from drawing under it.
        WorkoutsTabContent(cid, day, sets, scope, editing, date, log)
        return
    }
    LazyColumn(contentPadding = PaddingValues(Spacing.lg)) {
        item {
            // A new day carries only today's date. If its items are empty, the editor starts with
            // the single blank row described above.
            Button(onClick = { editing.value = WorkoutDay(date = LocalDate.now().toString()) }, shape = pill) { Text("+ Тренировка") }
            Spacer(Modifier.height(Spacing.md))
        }
        if (journal.days.isEmpty()) item { MutedText("Тренировок пока нет.") }
        // Each row gets the whole journal and its index, plus the editing state it was given.
        items(journal.days.size) { i -> with(WorkoutDayItem(journal, editing)) { Content(i) } }
    }
}

// --- Цикл -------------------------

/** Вкладка «Цикл»: день и длина цикла, фаза с подсказкой, ожидаемое начало следующего. */
@Composable
internal fun CycleTabView(cid: Int) {
    val data = remember { mutableStateOf<CycleData?>(null) }
    // A failed load reads as "no data".
    LaunchedEffect(cid) { data.value = runCatching { ApiCrm.cycle(cid) }.getOrDefault(CycleData()) }
    // The skeleton stays while either the data or its status is null.
    val c = data.value?.status ?: run {
        SkeletonList()
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Spacing.lg)) {
        // return@Column ends only the column's content. The scroll container is still drawn with
        // the message.
        if (!c.has_data) {
            MutedText("Нет данных о цикле.")
            return@Column
        }
        ElevatedCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp)) {
                Text(
                    "День ${c.day ?: "—"}" + (c.cycle_length?.let { " из $it" } ?: ""),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                if (c.phase_name.isNotBlank()) Text(c.phase_name, fontWeight = FontWeight.SemiBold)
                if (c.phase_hint.isNotBlank()) MutedText(c.phase_hint)
                if (c.next_expected.isNotBlank()) MutedText("Следующий цикл ожидается ${formatDate(c.next_expected)}")
            }
        }
    }
}

// --- КБЖУ -------------------------

/** Вкладка «КБЖУ»: активность и цель из справочника сервера и расчёт по данным клиента. */
@Composable
internal fun MacrosTabView(cid: Int) {
    val options = remember { mutableStateOf<MacroOptions?>(null) }
    val activity = remember { mutableStateOf("") }
    val goal = remember { mutableStateOf("") }
    val macros = remember { mutableStateOf<Macros?>(null) }
    // The first option of each list is chosen at the start.
    LaunchedEffect(Unit) {
        val o = runCatching { ApiCrm.macroOptions() }.getOrDefault(MacroOptions())
        // If the options failed to load or a list is empty, the code is "" and no chip is
        // selected.
        activity.value = o.activity.firstOrNull()?.code.orEmpty()
        goal.value = o.goal.firstOrNull()?.code.orEmpty()
        options.value = o
    }
    // Counted again on each choice; a failed request shows its message like the server's refusal.
    LaunchedEffect(cid, options.value, activity.value, goal.value) {
        // Until the options arrive, the count is not requested, because the codes are still empty.
        if (options.value != null) {
            macros.value = runCatching { ApiCrm.macros(cid, activity.value, goal.value) }
                .getOrElse { Macros(message = it.message ?: "Ошибка") }
        }
    }
    val o = options.value ?: run {
        SkeletonList()
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Spacing.lg)) {
        BlockTitle("Активность")
        MacroChips(o.activity, activity)
        BlockTitle("Цель")
        MacroChips(o.goal, goal)
        Spacer(Modifier.height(Spacing.md))
        val m = macros.value
        // macros is not cleared on a new choice, so the previous result stays visible while the
        // recount runs; the spinner shows only before the first result.
        if (m == null) CircularProgressIndicator()
        else if (!m.ok) NoticeBox(m.message, Gold)
        else ElevatedCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp)) {
                Text("${m.target_kcal ?: "—"} ккал в день", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                MutedText(listOf(m.activity_label, m.goal_label).filter { it.isNotBlank() }.joinToString(" · "))
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    // Each of the three columns gets equal weight, and a missing gram value shows
                    // "—".
                    listOf("Белки" to m.protein_g, "Жиры" to m.fat_g, "Углеводы" to m.carbs_g).forEach { (k, v) ->
                        Column(Modifier.weight(1f)) {
                            Text(k.uppercase(), color = MaterialTheme.colorScheme.outline, fontSize = 10.sp)
                            Text(v?.let { "$it г" } ?: "—", fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                // bmr goes through fmtNum, while tdee is printed as it stands.
                MutedText("Основной обмен ${m.bmr?.let { fmtNum(it) } ?: "—"} ккал · с активностью ${m.tdee ?: "—"} ккал")
                MutedText(
                    "По данным: вес ${m.weight?.let { fmtNum(it) } ?: "—"} кг, рост ${m.height?.let { fmtNum(it) } ?: "—"} см, " +
                        "возраст ${m.age ?: "—"}",
                )
            }
        }
    }
}

@Composable
private fun MacroChips(list: List<MacroOption>, selected: MutableState<String>) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Picking a chip changes the code, which restarts the count effect in MacrosTabView.
        list.forEach { FilterChip(selected = selected.value == it.code, onClick = { selected.value = it.code }, label = { Text(it.label) }, shape = pill) }
    }
}
