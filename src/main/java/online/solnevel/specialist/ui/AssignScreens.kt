/*
 * Shows a specialist's assignments and a form for creating a new one. PlansScreen loads
 * assignments through Api, keeps only types listed in TYPE_META, and reloads them every 20
 * seconds. It shows a placeholder while loading, an empty state when there is nothing, or the
 * list, and asks for confirmation before handing a row to deleteAssignmentAction.
 * NewAssignmentScreen keeps every form field in its own state holder, loads the catalogs once, and
 * refetches suggestions whenever the client changes. It draws the section for the chosen type and
 * passes all the holders to submit. One date dialog, picked by pickerTarget, serves every date
 * field, and NutFoodDialog runs a delayed food search for structured meals.
 */
package online.solnevel.specialist.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.LocalDrink
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Science
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.AssignmentRow
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import online.solnevel.specialist.net.Api
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import online.solnevel.specialist.net.AnalysisItem
import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.net.ClientRow
import online.solnevel.specialist.net.Exercise
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.LinearProgressIndicator
import kotlinx.coroutines.delay
import online.solnevel.specialist.net.FoodProduct
import java.util.concurrent.CancellationException

/** Тип назначения → (подпись, иконка). */
internal val TYPE_META: Map<String, Pair<String, ImageVector>> = mapOf(
    "training_plan" to ("Тренировка" to Icons.Filled.FitnessCenter),
    "analysis" to ("Анализы" to Icons.Filled.Science),
    "nutrition_plan" to ("Питание" to Icons.Filled.Restaurant),
    "recommendation" to ("Рекомендация" to Icons.AutoMirrored.Filled.Assignment),
    "medication" to ("Медикаменты" to Icons.Filled.Medication),
    "step_plan" to ("Шаги" to Icons.AutoMirrored.Filled.DirectionsWalk),
    "sport_nutrition" to ("Спортпит" to Icons.Filled.LocalDrink),
)

/** Типы назначений для выбора (id → подпись), в порядке TYPE_META. */
internal val DEFAULT_ASSIGNMENT_TYPES: List<Pair<String, String>> = TYPE_META.map { (id, meta) -> id to meta.first }

/** Кардио-аппараты (id + название). */
private val CARDIO_MACHINES = listOf(
    "treadmill" to "Беговая дорожка",
    "elliptical" to "Эллипс",
    "bike" to "Велотренажёр",
    "rower" to "Гребной тренажёр",
    "stepper" to "Степпер",
    "climber" to "Климбер",
)

/** Отдых между подходами (сек). */
internal val REST_CHOICES = listOf(
    60 to "1 мин", 90 to "1,5 мин", 120 to "2 мин", 150 to "2,5 мин", 180 to "3 мин",
)

/** Варианты спортивного питания. */
private val SPORT_NUTRITION_OPTIONS = listOf(
    "Протеин", "Креатин", "Витамины", "Аргинин", "BCAA",
    "Глютамин", "L-карнитин", "Амилопектин", "Гейнер", "Цитруллин",
)

private val STEP_WEEKDAYS = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")

/** Приёмы пищи (breakfast/snack1/lunch/snack2/dinner/other). */
internal val MEAL_TYPES = listOf(
    "breakfast" to "Завтрак",
    "snack1" to "Перекус 1",
    "lunch" to "Обед",
    "snack2" to "Перекус 2",
    "dinner" to "Ужин",
    "other" to "Другое",
)

/**
 * Changing reloadKey restarts the polling effect, so the caller can force an immediate reload.
 * Leaving the screen cancels the effect and stops polling.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlansScreen(onNew: () -> Unit, reloadKey: Int) {
    // Holds only rows whose assignment_type is a key of TYPE_META. Rows of other types are dropped
    // on every load, not just the first.
    var items by remember { mutableStateOf<List<AssignmentRow>>(emptyList()) }
    // Starts true, so the first frame shows the placeholder list. Nothing in this function sets it
    // back to true.
    var loading by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    // A non-null value opens the confirmation dialog for that row; clearing it closes the dialog.
    var toDelete by remember { mutableStateOf<AssignmentRow?>(null) }

    // A failed request or parse leaves items as they were. No error is shown, and the next poll
    // simply tries again.
    suspend fun load() {
        runCatching { items = Api.assignments().filter { it.assignment_type in TYPE_META } }
    }

    // Initial load, then refresh every 20 seconds while the screen is shown
    LaunchedEffect(reloadKey) {
        load()
        // loading is cleared after the first load whether it succeeded or not, so a first load
        // that fails shows the empty state, not an endless placeholder. Each later pass waits
        // 20000 ms and loads again until the effect is cancelled.
        while (true) { loading = false; delay(20_000); load() }
    }

    // The floating button and the empty-state action both call onNew, so creating an assignment is
    // reachable in every state except loading.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Назначения", fontWeight = FontWeight.Bold) }) },
        snackbarHost = { SnackbarHost(snack) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = onNew,
                containerColor = Green,
                contentColor = Color.White,
            ) { Text("Назначить") }
        },
    ) { pad ->
        if (loading) {
            // Shown only until the first load attempt has finished, as described at the loop
            // above.
            SkeletonList(Modifier.padding(pad))
        } else if (items.isEmpty()) {
            // Reached both when the server returned no rows of known types and when the first load
            // failed.
            Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                EmptyState(
                    icon = "📋",
                    title = "Назначений пока нет",
                    subtitle = "Составьте первый план тренировок, питания или анализов для клиента",
                    actionLabel = "Назначить",
                    onAction = onNew,
                )
            }
        } else {
            // The list body; pad keeps it clear of the top bar.
            LazyColumn(
                modifier = Modifier.padding(pad),
                contentPadding = PaddingValues(16.dp),
            ) {
                // Rows are keyed by id, so refreshes that reorder the list keep each row's state
                // with its id. Ids must be unique, because LazyColumn rejects duplicate keys.
                items(items, key = { it.id }) { a ->
                    AssignmentRowItem(a, onDelete = { toDelete = it })
                }
                item { Spacer(Modifier.height(88.dp)) } // под FAB
            }
        }
    }

    // The dialog text falls back to the type label when the title is blank: an untitled
    // "medication" row reads "Медикаменты · " followed by the client name. On confirm, toDelete is
    // cleared at once, so the dialog closes before the delete coroutine finishes.
    // deleteAssignmentAction receives the snackbar host, a setter for items, and the list as it
    // stood at the click.
    toDelete?.let { a ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { Text("Удалить назначение?") },
            text = { Text("${a.title.ifBlank { TYPE_META[a.assignment_type]?.first.orEmpty() }} · ${a.client_name}") },
            confirmButton = { TextButton(onClick = { scope.launch { deleteAssignmentAction(a, snack, { items = it }, items) }; toDelete = null }) { Text("Удалить") } },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text("Отмена") } },
        )
    }
}

private fun plansRows(s: MutableState<List<AssignmentRow>>) = s.value

private fun plansFlag(s: MutableState<Boolean>) = s.value

private fun setPlansFlag(s: MutableState<Boolean>, value: Boolean) {
    s.value = value
}

private fun selectedRow(s: MutableState<AssignmentRow?>) = s.value

private suspend fun reload(state: MutableState<List<AssignmentRow>>) {
    runCatching { plansScreenSetAssignments(state, Api.assignments()) }
}

/** One-line preview of an assignment payload for the list, by assignment_type. */
internal fun assignmentSummary(a: AssignmentRow): String = runCatching {
    // Every parse failure falls to getOrDefault(""). For example, a non-array "exercises" value
    // makes jsonArray throw, and the row shows an empty preview. A "step_plan" row with daily_goal
    // 8000 gives "8000 шагов в день". An "analysis" row with no "analyses" key gives "" rather
    // than "Анализов: 0".
    when (a.assignment_type) {
        "training_plan" -> {
            // A missing key counts as 0. Four exercises plus one cardio entry produce "Упражнений:
            // 4 · кардио".
            val ex = a.data["exercises"]?.jsonArray?.size ?: 0
            val cardio = a.data["cardio"]?.jsonArray?.size ?: 0
            "Упражнений: $ex" + if (cardio > 0) " · кардио" else ""
        }
        "nutrition_plan" -> a.data["text"]?.jsonPrimitive?.content?.take(120) ?: ""
        "step_plan" -> runCatching { a.data["daily_goal"]?.jsonPrimitive?.content }.getOrNull()
            ?.let { "$it шагов в день" } ?: ""
        "sport_nutrition" -> {
            // With no "items" key, return@runCatching ends the whole lambda with "", so there is
            // no empty join.
            val items = a.data["items"]?.jsonArray ?: return@runCatching ""
            // Elements that are not objects or have no name are dropped one by one, not the whole
            // list. For example, [{"name":"Креатин"},{"dose":"5"}] gives "Креатин".
            items.mapNotNull { runCatching { it.jsonObject["name"]?.jsonPrimitive?.content }.getOrNull() }
                .joinToString(", ")
        }
        "analysis" -> "Анализов: " + (a.data["analyses"]?.jsonArray?.size ?: return@runCatching "")
        else -> a.data["text"]?.jsonPrimitive?.content?.take(120) ?: ""
    }
}.getOrDefault("")

/**
 * Экран нового назначения: загружает клиентов, упражнения и анализы
 * и показывает форму для выбранного типа назначения.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun NewAssignmentScreen(initialClientId: Int, onDone: (Boolean) -> Unit) {
    // Set only by the first LaunchedEffect below. It stays empty if that load fails.
    val clients = remember { mutableStateOf(emptyList<ClientRow>()) }
    // Catalog passed to every ExerciseRowEditor as the list of exercise choices.
    val exercises = remember { mutableStateOf(emptyList<Exercise>()) }
    // Source of the analysis checkboxes. A failed load leaves it empty, which shows the "empty
    // catalog" note.
    val analyses = remember { mutableStateOf(emptyList<AnalysisItem>()) }
    // тренировка: по умолчанию 3 упражнения
    val exRows = remember { mutableStateListOf(ExerciseRow(), ExerciseRow(), ExerciseRow()) }
    // упражнения из журнала тренировок выбранного клиента
    var clientExercises by remember { mutableStateOf(emptyList<String>()) }
    // кардио через оборудование: аппарат и минуты (before/after)
    val cardioMachine = remember { mutableStateMapOf("before" to "", "after" to "") }
    // Minutes are stored as digit-only strings under the same "before" and "after" keys as
    // cardioMachine. An empty string means nothing was entered.
    val cardioMinutes = remember { mutableStateMapOf("before" to "", "after" to "") }
    // спорт-питание: строки продуктов с весом
    val sportRows = remember { mutableStateListOf<SportRow>() }
    // отмеченные анализы по id
    val analysisChecked = remember { mutableStateMapOf<Int, Boolean>() }
    // Each field keeps both the holder, which is handed to submit and the chip helpers, and a
    // delegated var for reading and writing inside the composable. clientId 0 means no client is
    // chosen, and it keeps the send button disabled.
    val clientIdState = remember { mutableStateOf(initialClientId) }; var clientId by clientIdState
    // Starts on the training form. Any id stored here picks a branch of the when below.
    val typeState = remember { mutableStateOf("training_plan") }; var type by typeState
    val titleState = remember { mutableStateOf("") }; var title by titleState
    val textState = remember { mutableStateOf("") }; var text by textState
    // 0 means no repeat and is shown as an empty field.
    val repeatDaysState = remember { mutableStateOf(0) }; var repeatDays by repeatDaysState
    // ISO date text written by the date dialog or DueDateChips; an empty string means no due date.
    val dueState = remember { mutableStateOf("") }; var due by dueState
    // nutFrom and nutTo are both required when the type is nutrition_plan; the send button checks
    // this before calling submit.
    val nutFromState = remember { mutableStateOf("") }; var nutFrom by nutFromState
    val nutToState = remember { mutableStateOf("") }; var nutTo by nutToState
    // режим плана питания: структурированный (приёмы пищи) или текст
    val nutModeState = remember { mutableStateOf("text") }; var nutMode by nutModeState
    // структурированное питание: приёмы пищи как состав + БЖУ
    val nutMeals = remember { mutableStateListOf<NutMealSel>() }
    // приём пищи, для которого открыт поиск продукта
    val mealForAddState = remember { mutableStateOf<NutMealSel?>(null) }; var mealForAdd by mealForAddState
    // Digits only, kept as text; an empty value leaves the field showing its "10000" placeholder.
    val stepGoalState = remember { mutableStateOf("") }; var stepGoal by stepGoalState
    // Either "specific" or "quota"; only "quota" shows the day-count row.
    val stepModeState = remember { mutableStateOf("specific") }; var stepMode by stepModeState
    // Weekday numbers 1..7, kept in the order they were tapped, each at most once, because a chip
    // toggles it on or off.
    val stepWeekdays = remember { mutableStateListOf<Int>() }
    // Digit-only count of days, used with stepQuotaPeriod.
    val stepQuotaDaysState = remember { mutableStateOf("") }; var stepQuotaDays by stepQuotaDaysState
    // Either "week" or "month"; set only through the small menu in the quota row.
    val stepQuotaPeriodState = remember { mutableStateOf("week") }; var stepQuotaPeriod by stepQuotaPeriodState
    // stepsFrom and stepsTo are set by the shared date dialog through the keys "steps_from" and
    // "steps_to".
    val stepsFromState = remember { mutableStateOf("") }; var stepsFrom by stepsFromState
    val stepsToState = remember { mutableStateOf("") }; var stepsTo by stepsToState
    // поле, для которого открыт выбор даты ("" — диалог закрыт)
    val pickerTargetState = remember { mutableStateOf("") }; var pickerTarget by pickerTargetState
    // Opens the client dropdown; picking a client or dismissing the menu closes it.
    var clientMenu by remember { mutableStateOf(false) }
    // While true, the send button is disabled. It starts false.
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    // Shown in red above the send button whenever it is not empty.
    val errorTextState = remember { mutableStateOf("") }; var errorText by errorTextState
    // доступно ли выставление рекомендаций — по лицензии (can_practice)
    val canPrescribe = remember { mutableStateOf(false) }
    // Passed to submit so the send runs in a coroutine tied to this screen.
    val scope = rememberCoroutineScope()
    // Called on every send click and also passed to submit.
    val tick = rememberTick()

    // Keyed on Unit, so it runs once per entry to the screen. All three catalog calls share one
    // runCatching: if the client request fails, exercises and analyses are never requested. If a
    // later call fails, the lists loaded before it stay.
    LaunchedEffect(Unit) {
        runCatching {
            clients.value = Api.clients()
            exercises.value = Api.exercisesCatalog()
            analyses.value = Api.analysesCatalog()
        }
        // The license is checked separately, so its failure does not affect the catalogs, and vice
        // versa.
        canPrescribe.value = runCatching {
            ApiCrm.license().status.can_practice
        }.getOrDefault(false)
        // Picks a client automatically only when none was passed in and exactly one exists. That
        // change of clientId also starts the workout-log effect.
        if (clientId == 0 && clients.value.size == 1) clientId = clients.value.first().id
    }
    // при смене клиента — подтягиваем упражнения из его журнала тренировок
    LaunchedEffect(clientId) {
        // Restarts whenever clientId changes, cancelling any fetch still running for the previous
        // client. Clearing the client, or a failed request, leaves no suggestions.
        clientExercises = if (clientId == 0) emptyList()
        else runCatching { ApiCrm.workoutLog(clientId).exercises }.getOrDefault(emptyList())
    }

    // выбор даты для поля pickerTarget — календарь Material3
    if (pickerTarget.isNotEmpty()) {
        // Created inside the if, so each opening starts with no date selected instead of the one
        // picked last time.
        val dpState = rememberDatePickerState()
        // OK with no selection only closes the dialog. Otherwise the picker's UTC millis are
        // turned into a UTC calendar date, so the stored ISO text is the day that was tapped. The
        // take(10) calls elsewhere read that text.
        DatePickerDialog(
            onDismissRequest = { pickerTarget = "" },
            confirmButton = {
                TextButton(onClick = {
                    dpState.selectedDateMillis?.let { ms ->
                        val d = java.time.Instant.ofEpochMilli(ms)
                            .atZone(java.time.ZoneOffset.UTC).toLocalDate().toString()
                        // A target that matches no branch writes nothing, and the dialog still
                        // closes.
                        when (pickerTarget) {
                            "due" -> due = d
                            "nut_from" -> nutFrom = d
                            "nut_to" -> nutTo = d
                            "steps_from" -> stepsFrom = d
                            "steps_to" -> stepsTo = d
                        }
                    }
                    pickerTarget = ""
                }) { Text("ОК") }
            },
            dismissButton = {
                TextButton(onClick = { pickerTarget = "" }) { Text("Отмена") }
            },
        ) { DatePicker(state = dpState) }
    }

    // подбор продуктов для структурированного питания (общий диалог)
    mealForAdd?.let { meal ->
        NutFoodDialog(
            onDismiss = { mealForAdd = null },
            onPick = { prod ->
                if (meal in nutMeals) {
                    // A meal removed while the dialog was open no longer passes the in-list check,
                    // so the pick is dropped. A picked product starts at "100" grams through
                    // changeGrams.
                    meal.items.add(NutItemSel().also { it.name = prod.name; it.product = prod; it.changeGrams("100") })
                }
                mealForAdd = null
            },
        )
    }

    // The back arrow reports onDone(false); whatever submit later passes to onDone is up to
    // submit.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Новое назначение") }, navigationIcon = { IconButton(onClick = { onDone(false) }) { Text("←") } }) },
        bottomBar = {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                // Stays visible until something replaces or clears errorText; editing the form
                // does not clear it.
                if (errorText.isNotEmpty()) Text(errorText, color = Color.Red)
                // Validation order: check the nutrition interval first, then submit builds the data
                // for the current type. Any failure sets errorText and returns before busy is set,
                // so nothing is sent.
                Button(
                    onClick = {
                        tick()
                        if (type == "nutrition_plan" && (nutFrom.isBlank() || nutTo.isBlank())) {
                            // Only the nutrition type is checked here. For it, both ends of the
                            // interval must be set before submit runs.
                            errorText = "Укажите интервал плана: дату начала и окончания"
                            // Returns from the onClick lambda alone, so submit is skipped and busy
                            // stays unchanged.
                            return@Button
                        }
                        submit(
                            scope, errorTextState, clientIdState, exRows, sportRows, nutMeals, stepWeekdays, typeState,
                            cardioMachine, cardioMinutes, exercises, analyses, analysisChecked, stepGoalState, nutModeState,
                            stepModeState, stepQuotaDaysState, stepQuotaPeriodState, textState, nutFromState, nutToState,
                            stepsFromState, stepsToState, busyState, tick, onDone, titleState, repeatDaysState, dueState,
                        )
                    },
                    enabled = !busy && clientId != 0,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Отправить") }
            }
        },
    ) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(16.dp)) {
            // The header item (client, type, title, repeat and due date) is shown for every
            // assignment type.
            item {
                Text("Клиент", style = MaterialTheme.typography.labelLarge)
                // cur is null when no client is chosen, or when clientId names a client missing
                // from the loaded list. The button then reads "Выбрать клиента…", although sending
                // stays enabled as long as clientId is not 0.
                val cur = clients.value.firstOrNull { it.id == clientId }
                Box {
                    OutlinedButton(onClick = { clientMenu = true }) {
                        Text(cur?.let { "${it.full_name} • ${it.phone}" } ?: "Выбрать клиента…")
                    }
                    // Lists every loaded client. Choosing one sets clientId, which reloads the
                    // workout-log suggestions.
                    DropdownMenu(expanded = clientMenu, onDismissRequest = { clientMenu = false }) {
                        clients.value.forEach { c ->
                            DropdownMenuItem(
                                text = { Text("${c.full_name} • ${c.phone}") },
                                onClick = { clientId = c.id; clientMenu = false },
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text("Тип назначения", style = MaterialTheme.typography.labelLarge)
                // Labels follow TYPE_META's insertion order, which mapOf keeps: training_plan,
                // analysis, nutrition_plan, recommendation, medication, step_plan,
                // sport_nutrition.
                val typeLabels = DEFAULT_ASSIGNMENT_TYPES.map { it.second }
                // With type "medication" the index is 4. A type missing from the list gives -1,
                // which is raised to 0, so the first segment shows as selected.
                val selectedIndex = DEFAULT_ASSIGNMENT_TYPES.indexOfFirst { it.first == type }.coerceAtLeast(0)
                // Turns the tapped index back into its type id.
                SegmentedPicker(labels = typeLabels, selectedIndex = selectedIndex) { index ->
                    type = DEFAULT_ASSIGNMENT_TYPES[index].first
                }
                // Only a hint; it does not limit which types can be chosen.
                if (!canPrescribe.value) {
                    Text(
                        "Для работы с постоянными клиентами нужна лицензия.",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color(0xFF1F6FEB),
                    )
                }
                Spacer(Modifier.height(8.dp))
                // Free text, sent as typed.
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    singleLine = true,
                    label = { Text("Название") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Non-digits are dropped before parsing: "1a4" becomes 14. An empty field or "0"
                // gives 0 and shows blank. A number too large for Int makes toIntOrNull return
                // null, which resets the field to 0.
                OutlinedTextField(
                    value = repeatDays.takeIf { it > 0 }?.toString() ?: "",
                    onValueChange = { repeatDays = it.filter(Char::isDigit).toIntOrNull() ?: 0 },
                    singleLine = true,
                    label = { Text("Повтор, дней") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The repeat chips share repeatDaysState with the text field above, so a chip tap
                // and typed digits replace each other.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { with(RepeatDaysChips(repeatDaysState)) { Content() } }
                OutlinedButton(onClick = { pickerTarget = "due" }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
                    // Shows the first ten characters of the stored date, the ISO date part.
                    Text(if (due.isBlank()) "Срок: выбрать дату" else "Срок: ${due.take(10)}")
                }
                // The due-date chips get both the due holder and the picker-target holder.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { with(DueDateChips(dueState, pickerTargetState)) { Content() } }
            }
            // Only the current type's section is drawn, but all holders live at screen level.
            // Values typed for another type stay in memory after switching.
            when (type) {
                "nutrition_plan" -> {
                    // The interval and mode chips are shown in both nutrition modes.
                    item {
                        Spacer(Modifier.height(8.dp))
                        Text("Интервал плана", fontWeight = FontWeight.SemiBold)
                        Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            // "nut_from" and "nut_to" are the targets the shared date dialog
                            // matches when it writes.
                            OutlinedButton(onClick = { pickerTarget = "nut_from" }, modifier = Modifier.weight(1f)) {
                                Text("С ${nutFrom.take(10).ifEmpty { "—" }}")
                            }
                            Spacer(Modifier.width(8.dp))
                            OutlinedButton(onClick = { pickerTarget = "nut_to" }, modifier = Modifier.weight(1f)) {
                                Text("ПО ${nutTo.take(10).ifEmpty { "—" }}")
                            }
                        }
                        Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The keys are "structured" and "text". Any other nutMode value is
                            // treated as text by the branch below.
                            listOf("structured" to "Приёмы пищи", "text" to "Текстом").forEach { (key, lbl) ->
                                FilterChip(
                                    selected = nutMode == key,
                                    onClick = { nutMode = key },
                                    label = { Text(lbl) },
                                )
                            }
                        }
                    }
                    // Only the structured mode shows the meal cards; nutMeals keeps its meals
                    // while the text mode is shown.
                    if (nutMode == "structured") {
                        // Items are addressed by index with no key. Each card gets the whole list,
                        // its index and mealForAddState, through which the food dialog is opened
                        // for that meal.
                        items(nutMeals.size) { i ->
                            Card(Modifier.fillMaxWidth().padding(top = 4.dp)) { MealCardContent(nutMeals[i], nutMeals, i, mealForAddState) }
                        }
                        item {
                            // Adds an empty meal at the end.
                            TextButton(onClick = { nutMeals.add(NutMealSel()) }) { Text("+ приём пищи") }
                        }
                    } else {
                        item {
                            // Uses the same text holder as the generic text form, so text typed
                            // here appears there after switching types, and the other way round.
                            OutlinedTextField(
                                text,
                                { text = it },
                                label = { Text("План питания") },
                                modifier = Modifier.fillMaxWidth(),
                                minLines = 3,
                            )
                        }
                    }
                }
                "analysis" -> {
                    // The header and the empty-catalog note. The note also appears when the
                    // catalog load failed.
                    item {
                        Spacer(Modifier.height(8.dp))
                        Text("Анализы", fontWeight = FontWeight.SemiBold)
                        // Shown only when the analysis catalog is empty.
                        if (analyses.value.isEmpty()) {
                            Text("Каталог анализов пуст", style = MaterialTheme.typography.labelSmall, color = Color(0xFF5A6789))
                        }
                    }
                    // Rows are keyed by analysis id, so checkbox state follows the id, not the
                    // position.
                    items(analyses.value, key = { it.id }) { a ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // A missing entry counts as unchecked. Unchecking stores false rather
                            // than removing the key, so analysisChecked can hold false entries.
                            Checkbox(checked = analysisChecked[a.id] == true, onCheckedChange = { analysisChecked[a.id] = it })
                            // Shows the analysis name beside its checkbox.
                            Text(a.name)
                        }
                    }
                }
                "training_plan" -> {
                    // The training section has a heading, one card per exercise row, then the
                    // cardio block.
                    item {
                        Spacer(Modifier.height(8.dp))
                        Text("Упражнения и подходы", fontWeight = FontWeight.SemiBold)
                    }
                    // Rows are addressed by index. Deleting one shifts the numbers shown on the
                    // rows after it.
                    items(exRows.size) { i ->
                        val row = exRows[i]
                        // The client's suggestion chips appear only above the first exercise card.
                        if (i == 0 && clientExercises.isNotEmpty()) {
                            Text(
                                "Из журнала тренировок клиента:",
                                style = MaterialTheme.typography.labelSmall,
                                color = Color(0xFF5A6789),
                            )
                            // A chip fills the first exercise with a blank name, or adds a new row
                            // if none is blank. With rows named "Присед", "" and "", tapping a
                            // chip fills the second row.
                            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                                // Each name from the client's workout log becomes one chip.
                                clientExercises.forEach { nm ->
                                    SuggestionChip(
                                        onClick = {
                                            exRows.firstOrNull { it.name.isBlank() }?.let { it.name = nm }
                                                ?: exRows.add(ExerciseRow().also { it.name = nm })
                                        },
                                        label = { Text(nm, maxLines = 1) },
                                        modifier = Modifier.padding(end = 4.dp),
                                    )
                                }
                            }
                        }
                        // The number shown starts at 1. The catalog and the client's names are
                        // passed through for the row's name choices.
                        ExerciseRowEditor(
                            row = row, idx = i + 1, catalog = exercises.value, clientNames = clientExercises,
                            onDelete = { if (exRows.size > 1) exRows.remove(row) }, // не меньше одного упражнения
                        )
                    }
                    // The "add exercise" button appends a blank row; removal is limited by the
                    // delete rule on each card.
                    item {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                            TextButton(onClick = { exRows.add(ExerciseRow()) }) { Text("+ ещё упражнение") }
                        }
                        // кардио через оборудование
                        Spacer(Modifier.height(8.dp))
                        Text("Кардио через оборудование", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                        // "before" and "after" are the keys shared by cardioMachine and
                        // cardioMinutes.
                        listOf("before" to "Кардио до тренировки", "after" to "Кардио после тренировки").forEach { (key, lbl) ->
                            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                // A fixed 180 dp label keeps the two cardio rows aligned.
                                Text(lbl, Modifier.width(180.dp), style = MaterialTheme.typography.labelSmall, color = Color(0xFF5A6789))
                                // The field shows a machine's Russian name but stores its id:
                                // choosing "Эллипс" stores "elliptical". Free text that matches no
                                // name, such as "Скакалка", is stored as typed and shown back
                                // unchanged.
                                EditableDropdown(
                                    label = "аппарат",
                                    value = CARDIO_MACHINES.firstOrNull { it.first == cardioMachine[key] }?.second ?: cardioMachine[key].orEmpty(),
                                    onChange = { v -> cardioMachine[key] = CARDIO_MACHINES.firstOrNull { it.second == v }?.first ?: v },
                                    options = CARDIO_MACHINES.map { it.second },
                                    modifier = Modifier.weight(1f).padding(end = 4.dp),
                                )
                                // Non-digits are stripped on every edit, so the stored minutes are
                                // always empty or all digits.
                                OutlinedTextField(
                                    value = cardioMinutes[key] ?: "",
                                    onValueChange = { cardioMinutes[key] = it.filter(Char::isDigit) },
                                    singleLine = true, label = { Text("мин") },
                                    modifier = Modifier.width(64.dp),
                                )
                            }
                        }
                    }
                }
                "sport_nutrition" -> {
                    // The section heading; the "add products" hint shows while there are no rows.
                    item {
                        Spacer(Modifier.height(8.dp))
                        Text("Продукты и вес", fontWeight = FontWeight.SemiBold)
                        // Shown only when no product rows exist yet.
                        if (sportRows.isEmpty()) {
                            Text("Добавьте продукты", style = MaterialTheme.typography.labelSmall, color = Color(0xFF5A6789))
                        }
                    }
                    // Rows are addressed by index with no key. Each row is a name, a dose and a
                    // timing line.
                    items(sportRows.size) { i ->
                        val row = sportRows[i]
                        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The list of suggestions does not limit the value; any typed name is
                            // kept in row.name.
                            EditableDropdown(
                                label = "Продукт / напиток",
                                value = row.name,
                                onChange = { row.name = it },
                                options = SPORT_NUTRITION_OPTIONS,
                                modifier = Modifier.weight(1f).padding(end = 6.dp),
                            )
                            // The dose is free text with no digit filter, so values with units are
                            // allowed.
                            OutlinedTextField(
                                value = row.dose,
                                onValueChange = { row.dose = it },
                                singleLine = true, label = { Text("доза") },
                                modifier = Modifier.width(84.dp),
                            )
                            // Removes this row object from the list; the rows below move up.
                            TextButton(onClick = { sportRows.remove(row) }) { Text("Убрать") }
                        }
                        // Free text for when to take the product.
                        OutlinedTextField(
                            value = row.timing,
                            onValueChange = { row.timing = it },
                            singleLine = true, label = { Text("когда принимать") },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // The "add product" button appends an empty row at the end.
                    item {
                        // Appends an empty SportRow.
                        TextButton(onClick = { sportRows.add(SportRow()) }) { Text("+ продукт") }
                    }
                }
                "step_plan" -> {
                    // The goal, mode, weekdays and interval are all shown together in one item.
                    item {
                        Spacer(Modifier.height(8.dp))
                        Text("Цель", color = Color(0xFF5A6B7A))
                        // Any edit containing a non-digit is rejected as a whole, unlike the quota
                        // field, which strips them. Pasting "10 000" changes nothing.
                        OutlinedTextField(
                            value = stepGoal,
                            onValueChange = { if (it.all { c -> c.isDigit() }) stepGoal = it },
                            placeholder = { Text("10000") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                            supportingText = { Text("шагов в день", color = Color(0xFF9AA5B4)) },
                        )
                        // Heading for the mode picker below.
                        Text("Режим", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp))
                        Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // A tapped card sets stepMode; the selected card is drawn with a
                            // filled background.
                            listOf("specific" to "Конкретные дни", "quota" to "Квота в период").forEach { (key, lbl) ->
                                val sel = stepMode == key
                                Card(
                                    colors = CardDefaults.cardColors(containerColor = if (sel) Color(0xFF1F6FEB) else Color.White),
                                    onClick = { stepMode = key },
                                ) { Text(lbl, color = if (sel) Color.White else Color(0xFF2E3A59), modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) }
                            }
                        }
                        // Only the "quota" mode shows the day count and period. The weekday chips
                        // below are shown in both modes.
                        if (stepMode == "quota") {
                            Text("Спланировать", fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 8.dp))
                            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                // Day count for the quota, digits only.
                                OutlinedTextField(
                                    value = stepQuotaDays,
                                    onValueChange = { stepQuotaDays = it.filter(Char::isDigit) },
                                    singleLine = true,
                                    modifier = Modifier.width(96.dp),
                                )
                                Spacer(Modifier.width(8.dp))
                                Text("дней в")
                                Spacer(Modifier.width(4.dp))
                                // Keyed on stepQuotaPeriod, so picking a period also creates a
                                // fresh closed menu state.
                                val periodMenuOpen = remember(stepQuotaPeriod) { mutableStateOf(false) }
                                Box {
                                    OutlinedButton(onClick = { periodMenuOpen.value = true }) {
                                        // Any value other than "week" is shown as "месяц".
                                        Text(if (stepQuotaPeriod == "week") "неделю" else "месяц", Modifier.widthIn(min = 90.dp))
                                    }
                                    DropdownMenu(expanded = periodMenuOpen.value, onDismissRequest = { periodMenuOpen.value = false }) {
                                        // Each menu item sets the period and closes the menu.
                                        DropdownMenuItem({ Text("неделю") }, { stepQuotaPeriod = "week"; periodMenuOpen.value = false })
                                        DropdownMenuItem({ Text("месяц") }, { stepQuotaPeriod = "month"; periodMenuOpen.value = false })
                                    }
                                }
                            }
                        }
                        // дни недели: 1 = ПН … 7 = ВС
                        FlowRow(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The numbers go from 1 for Monday to 7 for Sunday. remove(dow) on a
                            // list of Int removes by value, not by index. Tapping ПТ then ПН gives
                            // the list [5, 1].
                            listOf(1 to "ПН", 2 to "ВТ", 3 to "СР", 4 to "ЧТ", 5 to "ПТ", 6 to "СБ", 7 to "ВС").forEach { (dow, lbl) ->
                                val sel = dow in stepWeekdays
                                FilterChip(
                                    selected = sel,
                                    onClick = { if (sel) stepWeekdays.remove(dow) else stepWeekdays.add(dow) },
                                    label = { Text(lbl) },
                                    colors = FilterChipDefaults.filterChipColors(
                                        containerColor = Color.White,
                                        selectedContainerColor = Color(0xFF1F6FEB),
                                        selectedLabelColor = Color.White,
                                    ),
                                )
                            }
                        }
                        // The interval buttons write stepsFrom and stepsTo through the shared date
                        // dialog.
                        Text("Интервал", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp))
                        Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            // "steps_from" and "steps_to" must match the keys the date dialog
                            // handles.
                            OutlinedButton(onClick = { pickerTarget = "steps_from" }, modifier = Modifier.weight(1f)) {
                                Text("С ${stepsFrom.take(10).ifEmpty { "—" }}")
                            }
                            Spacer(Modifier.width(8.dp))
                            OutlinedButton(onClick = { pickerTarget = "steps_to" }, modifier = Modifier.weight(1f)) {
                                Text("ПО ${stepsTo.take(10).ifEmpty { "—" }}")
                            }
                        }
                    }
                }
                else -> {
                    // Covers "recommendation", "medication" and any type without its own branch.
                    // All of them share the text holder.
                    item {
                        Spacer(Modifier.height(8.dp))
                        Text("Текст назначения", fontWeight = FontWeight.SemiBold)
                        // The placeholder names the chosen type's label, or the raw id when the
                        // type is not in the list.
                        OutlinedTextField(
                            value = text,
                            onValueChange = { text = it },
                            placeholder = { Text("Назначение для ${DEFAULT_ASSIGNMENT_TYPES.firstOrNull { it.first == type }?.second ?: type}") },
                            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                            minLines = 2, maxLines = 6,
                        )
                    }
                }
            }
            // Bottom spacing so the last field can scroll clear of the bottom bar.
            item {
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/** Одно упражнение плана: номер и поля строки (AssignmentRowContent) в карточке. */
@Composable
private fun ExerciseRowEditor(row: ExerciseRow, idx: Int, catalog: List<Exercise>, clientNames: List<String>, onDelete: () -> Unit) {
    // One card per exercise row, with its number above the row's fields.
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text("Упражнение $idx", Modifier.padding(start = 12.dp, top = 8.dp), fontWeight = FontWeight.SemiBold)
        // Builds an AssignmentRowContent from the row, its delete callback and the name sources,
        // then calls its invoke inside the card's column.
        with(AssignmentRowContent(row, onDelete, catalog, clientNames)) { invoke() }
    }
}

// ═══════════════════════ helpers ══════════════════════════════════════════

// чтение/запись состояний экрана NewAssignmentScreen

@Suppress("UNCHECKED_CAST")
private fun readClientRows(s: MutableState<*>) = s.value as List<ClientRow>
@Suppress("UNCHECKED_CAST")
private fun readExercises(s: MutableState<*>) = s.value as List<Exercise>
@Suppress("UNCHECKED_CAST")
private fun readAnalysisItems(s: MutableState<*>) = s.value as List<AnalysisItem>
@Suppress("UNCHECKED_CAST")
private fun readStringList(s: MutableState<*>) = s.value as List<String>
private fun readClientId(s: MutableState<*>) = s.value as Int
private fun writeClientId(s: MutableState<*>, v: Int) { (s as MutableState<Int>).value = v }
private fun readType(s: MutableState<*>) = s.value as String
private fun readTitle(s: MutableState<*>) = s.value as String
private fun readAssignmentText(s: MutableState<*>) = s.value as String
private fun readRepeatDays(s: MutableState<*>) = s.value as Int
private fun writeRepeatDays(s: MutableState<*>, v: Int) { (s as MutableState<Int>).value = v }
private fun readDue(s: MutableState<*>) = s.value as String
private fun readNutFrom(s: MutableState<*>) = s.value as String
private fun readNutTo(s: MutableState<*>) = s.value as String
private fun readNutMode(s: MutableState<*>) = s.value as String
private fun readNutMealSel(s: MutableState<*>) = s.value as NutMealSel
private fun readStepGoal(s: MutableState<*>) = s.value as String
private fun readStepMode(s: MutableState<*>) = s.value as String
private fun readStepQuotaDays(s: MutableState<*>) = s.value as String
private fun readStepQuotaPeriod(s: MutableState<*>) = s.value as String
private fun readStepsFrom(s: MutableState<*>) = s.value as String
private fun readStepsTo(s: MutableState<*>) = s.value as String
private fun readPickerTarget(s: MutableState<*>) = s.value as String
private fun readClientMenu(s: MutableState<*>) = s.value as Boolean
private fun writeClientMenu(s: MutableState<*>, v: Boolean) { (s as MutableState<Boolean>).value = v }
private fun readBusy(s: MutableState<*>) = s.value as Boolean
private fun writeBusy(s: MutableState<*>, v: Boolean) { (s as MutableState<Boolean>).value = v }
private fun readErrorText(s: MutableState<*>) = s.value as String
private fun readFlag3(s: MutableState<*>) = s.value as Boolean
private fun writeFlag3(s: MutableState<*>, v: Boolean) { (s as MutableState<Boolean>).value = v }

// Food search dialog: debounces the query, runs the search, and lists the
// results or an error.
@Suppress("FunctionName")
@Composable
private fun NutFoodDialog(
    onDismiss: () -> Unit,
    onPick: (FoodProduct) -> Unit,
) {
    // The untrimmed field text; searching and result state follow its trimmed form q.
    var query by remember { mutableStateOf("") }
    // Trimming means that adding or removing spaces at the ends starts no new search.
    val q = query.trim()
    // results and error are keyed on q, so each new trimmed query resets them to null and "". Null
    // shows the progress bar until the search for that text returns.
    var results by remember(q) { mutableStateOf<List<FoodProduct>?>(null) }
    var error by remember(q) { mutableStateOf("") }

    // A change of q cancels the running effect, even during its delay, so only text left unchanged
    // for 350 ms is searched.
    LaunchedEffect(q) {
        // Queries shorter than three characters search nothing: "ри" stays idle, "рис" searches.
        if (q.length < 3) return@LaunchedEffect
        delay(350)
        try {
            // A successful search replaces the null, so the progress bar gives way to the list or
            // the "nothing found" text.
            results = ApiCrm.foodSearch(q)
        } catch (e: CancellationException) {
            // On the JVM, coroutine cancellation is this exception type. It is rethrown so that a
            // search cancelled by new typing is not shown as an error.
            throw e
        } catch (e: Exception) {
            // Any other failure shows its message, or a fixed text when the message is null.
            // results stays null.
            error = e.message ?: "Не удалось найти продукты."
        }
    }

    // Only a close button is offered; a product is chosen by tapping a result row.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Закрыть") }
        },
        title = { Text("Выбрать из открытой базы") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Edits here update query, which changes q and restarts the search effect.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Поиск") },
                    placeholder = { Text("Например: поло, курица, рис") },
                    singleLine = true,
                )
                // Copied to a local value so the null and empty checks below smart-cast.
                val res = results
                // Checked in order: an error wins, then a short query shows nothing, then a null
                // result shows progress, then "nothing found", then the list.
                when {
                    error.isNotEmpty() ->
                        Text(error, color = MaterialTheme.colorScheme.error)

                    // Nothing is drawn under the field while fewer than three characters are
                    // typed.
                    q.length < 3 ->
                        Unit
                    // Null means the search has not yet returned for the current text.
                    res == null ->
                        LinearProgressIndicator(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .padding(top = 8.dp),
                        )

                    // An empty result gets its own message instead of an empty list.
                    res.isEmpty() ->
                        Text("Ничего не найдено. Продукт можно добавить вручную.")

                    else ->
                        LazyColumn(modifier = Modifier.heightIn(max = 280.dp)) {
                            // Each row calls onPick; closing the dialog is left to the caller.
                            items(res) { product -> NutFoodDialogItem(product, onPick) }
                        }
                }
            }
        },
    )
}

// One search result: name, brand and energy per 100 g; a tap picks it.
@Composable
private fun NutFoodDialogItem(product: FoodProduct, onPick: (FoodProduct) -> Unit) {
    // The whole row, padding included, takes the tap and passes the product to onPick.
    Column(Modifier.fillMaxWidth().clickable { onPick(product) }.padding(vertical = 6.dp)) {
        Text(product.name)
        // A blank brand is filtered out before joining, so a product with no brand shows only its
        // energy line, such as "52 ккал / 100 г".
        MutedText(listOf(product.brand, "${product.kcal_100g} ккал / 100 г").filter { it.isNotBlank() }.joinToString(" · "))
    }
}

// Small state reader and setter helpers used by the plans, new assignment and nutrition
// food dialog screens.
private fun nutFoodDialogReadText(state: MutableState<String>): String {
    return state.value;
}

private fun nutFoodDialogReadFoods(state: MutableState<List<FoodProduct>>): List<FoodProduct> {
    return state.value;
}

private fun nutFoodDialogReadQuery(state: MutableState<String>): String {
    return state.value;
}

private fun plansScreenSetAssignments(state: MutableState<List<AssignmentRow>>, value: List<AssignmentRow>) {
    state.value = value;
}

/**
 * Needs a non-null holder, unlike the nullable toDelete state in PlansScreen.
 */
internal fun plansScreenSetSelected(state: MutableState<AssignmentRow>, value: AssignmentRow) {
    state.value = value;
}

private fun newAssignmentSetClients(state: MutableState<List<ClientRow>>, value: List<ClientRow>) {
    state.value = value;
}

private fun newAssignmentSetExercises(state: MutableState<List<Exercise>>, value: List<Exercise>) {
    state.value = value;
}

private fun newAssignmentSetAnalysis(state: MutableState<List<AnalysisItem>>, value: List<AnalysisItem>) {
    state.value = value;
}

private fun newAssignmentSetClientExercises(state: MutableState<List<String>>, value: List<String>) {
    state.value = value;
}

/**
 * Each setter is named for the NewAssignmentScreen state it writes, which the caller passes in.
 */
internal fun newAssignmentSetType(state: MutableState<String>, value: String) {
    // The value is not checked. In NewAssignmentScreen, an id outside TYPE_META shows the generic
    // text form and highlights the first type segment.
    state.value = value;
}

internal fun newAssignmentSetTitle(state: MutableState<String>, value: String) {
    state.value = value;
}

internal fun newAssignmentSetAssignmentText(state: MutableState<String>, value: String) {
    state.value = value;
}

internal fun newAssignmentSetDue(state: MutableState<String>, value: String) {
    state.value = value;
}

internal fun newAssignmentSetNutFrom(state: MutableState<String>, value: String) {
    state.value = value;
}

internal fun newAssignmentSetNutTo(state: MutableState<String>, value: String) {
    state.value = value;
}

internal fun newAssignmentSetNutMode(state: MutableState<String>, value: String) {
    // NewAssignmentScreen shows meal cards only for "structured"; any other value shows the text
    // field.
    state.value = value;
}

internal fun newAssignmentSetMealSel(state: MutableState<NutMealSel>, value: NutMealSel) {
    state.value = value;
}

internal fun newAssignmentSetStepGoal(state: MutableState<String>, value: String) {
    state.value = value;
}

internal fun newAssignmentSetStepMode(state: MutableState<String>, value: String) {
    // Only "quota" makes NewAssignmentScreen show the day-count row; any other value behaves like
    // "specific".
    state.value = value;
}

internal fun newAssignmentSetStepQuotaDays(state: MutableState<String>, value: String) {
    state.value = value;
}

internal fun newAssignmentSetStepQuotaPeriod(state: MutableState<String>, value: String) {
    // NewAssignmentScreen shows "неделю" only for "week" and shows "месяц" for every other value.
    state.value = value;
}

internal fun newAssignmentSetStepsFrom(state: MutableState<String>, value: String) {
    state.value = value;
}

internal fun newAssignmentSetStepsTo(state: MutableState<String>, value: String) {
    state.value = value;
}

internal fun newAssignmentSetPickerTarget(state: MutableState<String>, value: String) {
    // Any non-empty value opens the date dialog in NewAssignmentScreen. A key it does not handle
    // closes the dialog on OK without writing a date.
    state.value = value;
}

private fun newAssignmentSetErrorText(state: MutableState<String>, value: String) {
    state.value = value;
}

private fun nutFoodDialogSetText(state: MutableState<String>, value: String) {
    state.value = value;
}

private fun nutFoodDialogSetFoods(state: MutableState<List<FoodProduct>>, value: List<FoodProduct>) {
    state.value = value;
}

private fun nutFoodDialogSetQuery(state: MutableState<String>, value: String) {
    state.value = value;
}
