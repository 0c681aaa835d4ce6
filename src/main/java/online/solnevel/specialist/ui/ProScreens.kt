/*
 * Compose screens for a specialist account: a license form with practice status, an earnings
 * summary, a searchable knowledge base with dialogs, and a calendar of control tasks. Each screen
 * keeps its own remembered state, loads data from ApiCrm or Api in a LaunchedEffect, and uses a
 * null value to mean still loading, showing SkeletonList until then. On the license screen, loaded
 * data is copied into an editable map by fillLicenseFields. Saving and file picking hand the
 * MutableState holders to suspend helpers launched in the screen's coroutine scope. The control
 * screen splits tasks by status and passes reloadControlTasks down to row items so they can
 * refresh the shared list.
 */
package online.solnevel.specialist.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.net.ClientRow
import online.solnevel.specialist.net.ControlTask
import online.solnevel.specialist.net.Earnings
import online.solnevel.specialist.net.KbArticle
import online.solnevel.specialist.net.KbList
import online.solnevel.specialist.net.LicenseInfo
import online.solnevel.specialist.net.LicenseStatus

/**
 * Ordered pairs of field key and label; the order here is the order of text fields on the license
 * form, and each key indexes the editable fields map. The role key "license_role" is not in this
 * list and is edited through radio buttons instead.
 */
internal val LICENSE_FIELDS = listOf(
    "license_number" to "Номер лицензии",
    "license_issued_by" to "Кем выдана",
    "license_issued_at" to "Дата выдачи (ГГГГ-ММ-ДД)",
    "license_expires_at" to "Действует до (пусто — бессрочно)",
    "license_scope" to "Профили (эндокринология, …)",
    "license_entity" to "От чьего лица работаете (ИП / клиника)",
    "license_inn" to "ИНН",
    "license_ogrn" to "ОГРН / ОГРНИП",
    "license_address" to "Адрес места медицинской деятельности",
    "license_works" to "Виды работ (услуг) по лицензии",
    "license_profile" to "Ваш профиль (должен быть среди работ по лицензии)",
)

/**
 * Maps earnings status codes to display words; a code with no entry gives null on lookup.
 */
private val EARN_STATUS = mapOf(
    "accrued" to "начислено",
    "paid" to "выплачено",
    "cancelled" to "отменено",
)

/**
 * Sets info before refilling the map, and clears first so the map holds exactly the keys of
 * data.fields. Any unsaved edits are dropped: if the user typed into license_inn and the new data
 * has no such key, the key disappears and its field renders empty through orEmpty().
 */
internal fun fillLicenseFields(fields: SnapshotStateMap<String, String>, info: MutableState<LicenseInfo?>, data: LicenseInfo) {
    info.value = data
    fields.clear()
    fields.putAll(data.fields)
}

/** Лицензия: статус допуска (can_practice) и данные лицензии врача. */
@Composable
fun LicenseScreen(onBack: () -> Unit) {
    // Each piece of state is kept both as a MutableState holder and as a delegated variable. The
    // holder can be passed to fillLicenseFields and the suspend helpers, which write to it from a
    // coroutine. Null info means the license has not loaded.
    val infoState = remember { mutableStateOf<LicenseInfo?>(null) }
    val info by infoState
    val fields = remember { mutableStateMapOf<String, String>() }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val msgState = remember { mutableStateOf("") }
    var msg by msgState
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // Key of the load effect below; incrementing it from the retry button cancels and restarts the
    // load.
    var attempts by remember { mutableIntStateOf(0) }

    // Runs once per entry into composition and again on each retry. On failure info stays null,
    // and msg shows in place of the skeleton with a retry button.
    LaunchedEffect(attempts) {
        // Clearing msg at the start of each attempt switches the error view back to the skeleton
        // while the retry runs, because the skeleton shows only when info is null and msg is
        // blank.
        msg = ""
        runCatching { ApiCrm.license() }
            .onSuccess { fillLicenseFields(fields, infoState, it) }
            .onFailure { msg = it.message ?: "Ошибка" }
    }

    Scaffold(topBar = { ScreenTopBar("Лицензия", onBack) }) { pad ->
        val data = info
        // Three views come from two values: null info with blank msg is loading, null info with
        // text in msg is the error with retry, and non-null info is the form. Once info is set,
        // msg is reused for save and upload messages.
        if (data == null) {
            if (msg.isBlank()) SkeletonList(modifier = Modifier.padding(pad))
            else Column(Modifier.padding(pad).padding(Spacing.lg)) {
                Text(msg, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = { attempts++ }) { Text("Повторить") }
            }
            // Ends the Scaffold content lambda early so nothing below is composed without data.
            return@Scaffold
        }
        val st: LicenseStatus = data.status
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(Spacing.lg)
        ) {
            // For non-doctors only this notice is shown; the status lines, form, file picker and
            // save button all sit in the else branch.
            if (!st.is_doctor) {
                NoticeBox(
                    "Лицензия нужна только врачам: тренерам медицинские разделы закрыты " +
                        "независимо от неё."
                )
            } else {
                // Each date suffix is appended only when its string is non-blank. For example,
                // with expires_at set and the registry and recheck dates blank, the text is the
                // base sentence plus only the valid-until date. When practice is not allowed, the
                // server message is shown, falling back to a default text when it is blank.
                val line = if (st.can_practice) {
                    "Лицензия подтверждена — доступны диагноз, назначения и план контроля." +
                        (if (st.expires_at.isNotBlank()) " Действует до ${formatDate(st.expires_at)}." else "") +
                        (if (st.registry_checked_at.isNotBlank())
                            " Сверена с реестром ${formatDate(st.registry_checked_at)}." else "") +
                        (if (st.recheck_due.isNotBlank())
                            " Плановая проверка — до ${formatDate(st.recheck_due)}." else "")
                } else st.message.ifBlank { "Доступны только консультации." }
                NoticeBox(line, if (st.can_practice) Green else Gold)

                Spacer(Modifier.height(Spacing.md))
                // With can_practice, one column lists consult_only_allowed followed by
                // license_required_for. Without it, the second column lists license_required_for
                // in the outline colour as not yet available.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Spacing.md)) {
                    Column(Modifier.weight(1f)) {
                        Text("Доступно сейчас", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        data.consult_only_allowed.forEach {
                            Text("• $it", fontSize = 12.sp)
                        }
                        if (st.can_practice) {
                            data.license_required_for.forEach {
                                Text("• $it", fontSize = 12.sp)
                            }
                        }
                    }
                    if (!st.can_practice) {
                        Column(Modifier.weight(1f)) {
                            Text("Откроется с лицензией", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                            data.license_required_for.forEach {
                                Text("• $it", fontSize = 12.sp, color = MaterialTheme.colorScheme.outline)
                            }
                        }
                    }
                }

                BlockTitle("Данные лицензии")
                // Every field reads from and writes to the shared map, so typing changes only
                // local state until save. orEmpty() renders a missing key as an empty field.
                LICENSE_FIELDS.forEach { (key, label) ->
                    OutlinedTextField(
                        value = fields[key].orEmpty(),
                        onValueChange = { fields[key] = it },
                        label = { Text(label) },
                        singleLine = true,
                        shape = FieldShape,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 6.dp),
                    )
                }
                Text("Вы работаете", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                // Roles come from the loaded data as code and label pairs. The choice is stored in
                // the same map under "license_role", so it travels with the other fields. No
                // button is selected while that key is absent or holds a code not in roles.
                data.roles.forEach { (code, rlabel) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = fields["license_role"] == code,
                            onClick = { fields["license_role"] = code },
                        )
                        Text(rlabel, fontSize = 13.sp)
                    }
                }

                // GetContent hands back null when the user cancels the picker, and then nothing
                // changes. Otherwise busy and msg are set before the helper is launched with the
                // state holders, so the helper can update the info, fields, message and busy flag.
                val picker = rememberLauncherForActivityResult(
                    ActivityResultContracts.GetContent()
                ) { uri ->
                    if (uri == null) return@rememberLauncherForActivityResult
                    busy = true
                    msg = ""
                    scope.launch {
                        pickLicenseExtract(ctx, uri, fields, infoState, msgState, busyState)
                    }
                }
                OutlinedButton(
                    onClick = { picker.launch("*/*") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp),
                ) {
                    // data.extract switches the label between replacing an attached file and
                    // attaching a new one.
                    Text(
                        if (data.extract) "Заменить файл" else "Прикрепить файл"
                    )
                }
                MutedText(
                    "Подтверждает администратор площадки, сверив лицензию с реестром " +
                        "Росздравнадзора; повторная сверка — раз в 90 дней. Любая правка " +
                        "сбрасывает подтверждение — иначе можно было бы подтвердить " +
                        "настоящую лицензию и подменить номер."
                )
                // Success text from the helpers appears here in GreenDark, under the form rather
                // than in place of it.
                if (msg.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(msg, color = GreenDark)
                }
                Spacer(Modifier.height(Spacing.md))
                // Sets busy and clears msg before launching, then hands the current map and state
                // holders to submitLicense.
                PrimaryButton("Сохранить", true, busy) {
                    busy = true
                    msg = ""
                    scope.launch {
                        submitLicense(fields, infoState, msgState, busyState)
                    }
                }
                Spacer(Modifier.height(Spacing.xxl))
            }
        }
    }
}

/** Заработок — начисления и выплаты. */
@Composable
fun FinanceScreen(onBack: () -> Unit) {
    // Null data means loading; a non-blank err means the single load failed. LaunchedEffect(Unit)
    // runs once per entry into composition, and this screen has no retry.
    var data by remember { mutableStateOf<Earnings?>(null) }
    var err by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        try {
            data = ApiCrm.earnings()
        } catch (e: Throwable) {
            err = e.message ?: "Ошибка"
        }
    }
    Scaffold(topBar = { ScreenTopBar("Заработок", onBack) }) { pad ->
        val earnings = data
        // On failure the error text replaces the skeleton permanently for this visit.
        if (earnings == null) {
            if (err.isNotBlank()) {
                Text(
                    err,
                    modifier = Modifier
                        .padding(pad)
                        .padding(Spacing.lg),
                    color = Danger,
                )
            } else {
                SkeletonList(modifier = Modifier.padding(pad))
            }
            return@Scaffold
        }
        LazyColumn(
            Modifier
                .fillMaxSize()
                .padding(pad),
            contentPadding = PaddingValues(Spacing.lg),
        ) {
            // The whole Earnings object is rendered through toString(), as are the item and payout
            // rows below.
            item { Text(earnings.toString(), fontWeight = FontWeight.Bold) }
            item { BlockTitle("Начисления") }
            // An empty items list shows a placeholder, since items(0) emits no rows. The payouts
            // section, heading included, is left out entirely when there are no payouts.
            if (earnings.items.isEmpty()) {
                item { MutedText("Нет начислений") }
            }
            items(earnings.items.size) { idx -> Text(earnings.items[idx].toString()) }
            if (earnings.payouts.isNotEmpty()) {
                item { BlockTitle("Выплаты") }
                items(earnings.payouts.size) { idx -> Text(earnings.payouts[idx].toString()) }
            }
        }
    }
}

/** База знаний: поиск, просмотр, отправка клиенту и создание статей. */
@Composable
fun KnowledgeScreen(onBack: () -> Unit) {
    // The holders are passed whole to KnowledgeScreenContent. The query value keys the search
    // effect.
    val queryState = remember { mutableStateOf("") }
    val query by queryState
    val dataState = remember { mutableStateOf<KbList?>(null) }
    var data by dataState
    val openedState = remember { mutableStateOf<KbArticle?>(null) }
    var opened by openedState
    // Three dialogs are driven by state: a non-null opened shows the article, a non-null attaching
    // shows the client list, and a true creating shows the new-article form.
    var attaching by remember { mutableStateOf<KbArticle?>(null) }
    var creating by remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Поиск с задержкой, чтобы не дёргать сервер на каждый символ
    LaunchedEffect(query) {
        // The effect is keyed on query, so each keystroke cancels the pending delay. Only a query left
        // unchanged for 250 ms reaches the server, so typing a word quickly costs one request. The
        // first composition also fetches with an empty query.
        delay(250)
        // A failed request substitutes a default KbList() instead of leaving data null.
        try { data = ApiCrm.kb(query) } catch (e: Throwable) { data = KbList() }
    }

    Scaffold(
        topBar = { ScreenTopBar("База знаний", onBack) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("Создать") },
                icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                onClick = { creating = true },
                containerColor = Green,
                contentColor = Color.White,
            )
        },
    ) { pad -> KnowledgeScreenContent(pad, scope, queryState, msg, dataState, openedState) }

    // Copying the value into article gives the button lambdas a fixed, non-null value. The attach
    // button sets attaching and clears opened in one click, closing this dialog and opening the
    // client dialog.
    if (opened != null) {
        val article = opened!!
        AlertDialog(
            onDismissRequest = { opened = null },
            confirmButton = {
                TextButton(onClick = { attaching = article; opened = null }) { Text("Прикрепить") }
            },
            dismissButton = {
                TextButton(onClick = { opened = null }) { Text("Закрыть") }
            },
            title = { Text(article.title) },
            text = {
                LazyColumn(Modifier.heightIn(max = 440.dp)) {
                    // The summary row is added only when the summary has text; the body row is
                    // always present.
                    if (article.summary.isNotBlank()) item { KnowledgeArticleSummary(article) }
                    item { KnowledgeArticleBody(article) }
                }
            },
        )
    }

    if (attaching != null) {
        val article = attaching!!
        // These remember calls sit inside the if, so clients and note are created when the dialog
        // appears and dropped when attaching becomes null. Reopening therefore starts with an
        // empty note and list.
        var clients by remember { mutableStateOf<List<ClientRow>>(emptyList()) }
        var note by remember { mutableStateOf("") }
        // Keyed on the article id, so the client list is fetched again if a different article is
        // attached.
        LaunchedEffect(article.id) {
            // A failed fetch shows an empty list rather than an error.
            clients = try { Api.clients() } catch (e: Throwable) { emptyList() }
        }
        // The empty confirmButton lambda leaves the dialog with only the close action.
        AlertDialog(
            onDismissRequest = { attaching = null },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { attaching = null }) { Text("Закрыть") }
            },
            title = { Text("Кому отправить «${article.title}»") },
            text = {
                Column {
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it },
                        label = { Text("Комментарий") },
                        shape = FieldShape,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(6.dp))
                    LazyColumn(Modifier.heightIn(max = 320.dp)) {
                        items(clients.size) { idx -> Text(clients[idx].toString()) }
                    }
                }
            },
        )
    }

    // As with the attach dialog, the fields live only while creating is true, so each opening
    // starts blank.
    if (creating) {
        var title by remember { mutableStateOf("") }
        var summary by remember { mutableStateOf("") }
        var body by remember { mutableStateOf("") }
        // The default category is the first loaded category, or "general" when data is null or has
        // no categories. It is computed once when the dialog opens, so later search results do not
        // change the choice.
        var cat by remember { mutableStateOf(data?.categories?.firstOrNull()?.code ?: "general") }
        AlertDialog(
            onDismissRequest = { creating = false },
            confirmButton = {
                TextButton(onClick = { creating = false }) { Text("Создать") }
            },
            dismissButton = {
                TextButton(onClick = { creating = false }) { Text("Отмена") }
            },
            title = { Text("Новая статья") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    OutlinedTextField(
                        value = title,
                        onValueChange = { title = it },
                        label = { Text("Название") },
                        shape = FieldShape,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = summary,
                        onValueChange = { summary = it },
                        label = { Text("Кратко") },
                        shape = FieldShape,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = body,
                        onValueChange = { body = it },
                        label = { Text("Текст") },
                        minLines = 5,
                        shape = FieldShape,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // When data is null, no category buttons are shown.
                    data?.categories?.forEach { c ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                selected = cat == c.code,
                                onClick = { cat = c.code },
                            )
                            Text(c.label)
                        }
                    }
                }
            },
        )
    }
}

/** Календарь контроля — просроченные и запланированные задачи. */
@Composable
fun ControlOverviewScreen(onBack: () -> Unit, onOpenClient: (Int, String) -> Unit) {
    // Null means loading. The holder is handed to row items together with the reload function so
    // they can refresh the list after acting on a task.
    val tasksState = remember { mutableStateOf<List<ControlTask>?>(null) }
    val tasks by tasksState
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { reloadControlTasks(tasksState) }
    Scaffold(topBar = { ScreenTopBar("Календарь контроля", onBack) }) { pad ->
        val list = tasks
        if (list == null) {
            SkeletonList(modifier = Modifier.padding(pad))
            return@Scaffold
        }
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(Spacing.lg),
        ) {
            // The placeholder depends on the whole list, but sections show only "overdue" and
            // "planned" statuses. A non-empty list holding only tasks with some other status
            // therefore renders nothing at all.
            if (list.isEmpty()) {
                item { MutedText("Нет задач") }
            }
            val late = list.filter { it.status == "overdue" }
            val planned = list.filter { it.status == "planned" }
            if (late.isNotEmpty()) {
                item { BlockTitle("Просрочено") }
                // Each row gets its index and the filtered list, not the task, plus a reference to
                // reloadControlTasks to call with tasksState.
                items(late.size) { idx -> OverdueTaskItem(idx, late, onOpenClient, scope, tasksState, ::reloadControlTasks) }
            }
            if (planned.isNotEmpty()) {
                item { BlockTitle("Запланировано") }
                items(planned.size) { idx -> PlannedTaskItem(idx, planned, scope, tasksState, ::reloadControlTasks) }
            }
        }
    }
}

/**
 * Any failure becomes an empty list, so the screen shows "no tasks" rather than staying on the
 * skeleton, and an error looks the same as an empty calendar.
 */
private suspend fun reloadControlTasks(tasks: MutableState<List<ControlTask>?>) {
    tasks.value = try { ApiCrm.controlTasks() } catch (e: Throwable) { emptyList() }
}
