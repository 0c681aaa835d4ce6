package online.solnevel.specialist.ui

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.AnalysisItem
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.net.ClientRow
import online.solnevel.specialist.net.Exercise

/**
 * Экран нового назначения: загружает клиентов, упражнения и анализы
 * и показывает форму для выбранного типа назначения.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewAssignmentScreen(initialClientId: Int, onDone: (Boolean) -> Unit) {
    val clients = remember { mutableStateOf(emptyList<ClientRow>()) }
    val exercises = remember { mutableStateOf(emptyList<Exercise>()) }
    val analyses = remember { mutableStateOf(emptyList<AnalysisItem>()) }
    // тренировка: по умолчанию 3 упражнения
    val exRows = remember { mutableStateListOf(ExerciseRow(), ExerciseRow(), ExerciseRow()) }
    // упражнения из журнала тренировок выбранного клиента
    var clientExercises by remember { mutableStateOf(emptyList<String>()) }
    // кардио через оборудование: аппарат и минуты (before/after)
    val cardioMachine = remember { mutableStateMapOf("before" to "", "after" to "") }
    val cardioMinutes = remember { mutableStateMapOf("before" to "", "after" to "") }
    // спорт-питание: строки продуктов с весом
    val sportRows = remember { mutableStateListOf<SportRow>() }
    // отмеченные анализы по id
    val anSel = remember { mutableStateMapOf<Int, Boolean>() }
    // 0 means no client is selected.
    var clientId by remember { mutableStateOf(initialClientId) }
    var type by remember { mutableStateOf("training_plan") }
    var title by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    var repeatDays by remember { mutableStateOf(0) }
    var due by remember { mutableStateOf("") }
    var nutFrom by remember { mutableStateOf("") }
    var nutTo by remember { mutableStateOf("") }
    // режим плана питания: структурированный (приёмы пищи) или текст
    var nutMode by remember { mutableStateOf("text") }
    // структурированное питание: приёмы пищи как состав + БЖУ
    val nutMeals = remember { mutableStateListOf<NutMealSel>() }
    // приём пищи, для которого открыт поиск продукта
    var mealForAdd by remember { mutableStateOf<NutMealSel?>(null) }
    var stepGoal by remember { mutableStateOf("") }
    // "specific" uses the chosen weekdays, and "quota" uses a number of days per week or month.
    var stepMode by remember { mutableStateOf("specific") }
    val stepWeekdays = remember { mutableStateListOf<Int>() }
    var stepQuotaDays by remember { mutableStateOf("") }
    var stepQuotaPeriod by remember { mutableStateOf("week") }
    var stepsFrom by remember { mutableStateOf("") }
    var stepsTo by remember { mutableStateOf("") }
    // поле, для которого открыт выбор даты ("" — диалог закрыт)
    var pickerTarget by remember { mutableStateOf("") }
    var clientMenu by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var layoutErr by remember { mutableStateOf("") }
    // доступно ли выставление рекомендаций — по лицензии (can_practice)
    val canPrescribe = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val tick = rememberTick()

    LaunchedEffect(Unit) {
        // All three loads share one runCatching, so the first failure skips the loads after it.
        // Lists loaded before the failure keep their values, and the rest stay empty. The failure
        // itself is swallowed and not shown.
        runCatching {
            clients.value = Api.clients()
            exercises.value = Api.exercisesCatalog()
            analyses.value = Api.analysesCatalog()
        }
        // The licence check is caught separately, so a failure here does not affect the catalogs.
        // Any error counts as no licence.
        canPrescribe.value = runCatching {
            ApiCrm.license().status.can_practice
        }.getOrDefault(false)
        // A client is picked automatically only when none was passed in and exactly one client
        // exists. With zero or several, clientId stays 0 and the send button stays disabled until
        // one is chosen.
        if (clientId == 0 && clients.value.size == 1) clientId = clients.value.first().id
    }
    // при смене клиента — подтягиваем упражнения из его журнала тренировок
    LaunchedEffect(clientId) {
        // This effect restarts whenever clientId changes, which cancels a fetch still running for
        // the previous client. A failed or skipped fetch gives an empty list, so no suggestion
        // chips are shown.
        clientExercises = if (clientId == 0) emptyList()
        else runCatching { ApiCrm.workoutLog(clientId).exercises }.getOrDefault(emptyList())
    }

    // выбор даты для поля pickerTarget — календарь Material3
    if (pickerTarget.isNotEmpty()) {
        // The state is remembered inside the if, so it is dropped when the dialog closes. Each
        // opening starts with no selection, even for a field that already holds a date.
        val dpState = rememberDatePickerState()
        DatePickerDialog(
            onDismissRequest = { pickerTarget = "" },
            confirmButton = {
                TextButton(onClick = {
                    dpState.selectedDateMillis?.let { ms ->
                        val d = java.time.Instant.ofEpochMilli(ms)
                            .atZone(java.time.ZoneOffset.UTC).toLocalDate().toString()
                        // An unknown target is ignored. Pressing OK with no date selected only
                        // closes the dialog.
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
                    // The product is added only if the meal is still in nutMeals, otherwise the
                    // pick is dropped. The 100 g default goes through changeGrams, the same path
                    // as editing the grams field.
                    meal.items.add(NutItemSel().also { it.name = prod.name; it.product = prod; it.changeGrams("100") })
                }
                mealForAdd = null
            },
        )
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Новое назначение") }, navigationIcon = { IconButton(onClick = { onDone(false) }) { Text("←") } }) },
        bottomBar = {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                if (layoutErr.isNotEmpty()) Text(layoutErr, color = Color.Red)
                // Validation order: build the plan for the current type first, then check the
                // nutrition interval. Any failure sets layoutErr and returns before busy is set,
                // so nothing is sent.
                Button(
                    onClick = {
                        tick()
                        val plan: String? = when (type) {
                            "analysis" -> planFromAnalyses(analyses.value, anSel, clientId)
                            "training_plan" -> planFromTraining(exRows, cardioMachine, cardioMinutes)
                            "sport_nutrition" -> planFromSportNutrition(sportRows)
                            "nutrition_plan" -> if (nutMode == "structured") planFromStructuredMeals(nutMeals) else text
                            "step_plan" -> planFromSteps(stepGoal, stepMode, stepQuotaDays, stepQuotaPeriod, stepWeekdays, stepsFrom, stepsTo)
                            else -> text
                        }
                        if (plan.isNullOrBlank()) { layoutErr = "Заполните назначение"; return@Button }
                        if (type == "nutrition_plan" && (nutFrom.isBlank() || nutTo.isBlank())) {
                            layoutErr = "Укажите интервал плана: дату начала и окончания"
                            return@Button
                        }
                        busy = true
                        layoutErr = ""
                        scope.launch {
                            runCatching {
                                ApiCrm.startAssign(
                                    clientId = clientId, originalB64 = null,
                                    packagedB64 = plan, repeatPeriod = repeatDays, dueDate = due,
                                )
                            }.onSuccess {
                                onDone(true)
                            }.onFailure { ex ->
                                layoutErr = ex.message ?: "Не удалось отправить. Попробуйте ещё раз."
                            }
                            // busy is reset after both success and failure, so after a failure the
                            // button works again for a retry.
                            busy = false
                        }
                    },
                    enabled = !busy && clientId != 0,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Отправить") }
            }
        },
    ) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(16.dp)) {
            item {
                Text("Клиент", style = MaterialTheme.typography.labelLarge)
                // cur is null when clientId matches no loaded client, for example before the list
                // arrives or when initialClientId is not in it. The button then shows the
                // placeholder.
                val cur = clients.value.firstOrNull { it.id == clientId }
                Box {
                    OutlinedButton(onClick = { clientMenu = true }) {
                        Text(cur?.let { "${it.fio} • ${it.phone_norm}" } ?: "Выбрать клиента…")
                    }
                    DropdownMenu(expanded = clientMenu, onDismissRequest = { clientMenu = false }) {
                        clients.value.forEach { c ->
                            DropdownMenuItem(
                                text = { Text("${c.fio} • ${c.phone_norm}") },
                                onClick = { clientId = c.id; clientMenu = false },
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text("Тип назначения", style = MaterialTheme.typography.labelLarge)
                val typeLabels = DEFAULT_ASSIGNMENT_TYPES.map { it.second }
                // indexOfFirst returns -1 when type is missing from DEFAULT_ASSIGNMENT_TYPES, and
                // it is clamped to 0. In that case the first segment is highlighted while type
                // itself stays unchanged until a segment is tapped.
                val selectedIndex = DEFAULT_ASSIGNMENT_TYPES.indexOfFirst { it.first == type }.coerceAtLeast(0)
                SegmentedPicker(labels = typeLabels, selectedIndex = selectedIndex) { index ->
                    type = DEFAULT_ASSIGNMENT_TYPES[index].first
                }
                // The notice is shown whenever canPrescribe is false. This includes the time
                // before the licence check finishes and the case where the check failed.
                if (!canPrescribe.value) {
                    Text(
                        "Для работы с постоянными клиентами нужна лицензия.",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color(0xFF1F6FEB),
                    )
                }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    singleLine = true,
                    label = { Text("Название") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Zero shows as an empty field. Non-digits are stripped, and a value too large for
                // Int makes toIntOrNull return null, which resets it to 0. For example, "12a"
                // gives 12 and "99999999999" gives 0.
                OutlinedTextField(
                    value = repeatDays.takeIf { it > 0 }?.toString() ?: "",
                    onValueChange = { repeatDays = it.filter(Char::isDigit).toIntOrNull() ?: 0 },
                    singleLine = true,
                    label = { Text("Повтор, дней") },
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedButton(onClick = { pickerTarget = "due" }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
                    // take(10) keeps only the yyyy-MM-dd part if the stored value is longer.
                    Text(if (due.isBlank()) "Срок: выбрать дату" else "Срок: ${due.take(10)}")
                }
            }
            when (type) {
                "nutrition_plan" -> {
                    item {
                        Spacer(Modifier.height(8.dp))
                        Text("Интервал плана", fontWeight = FontWeight.SemiBold)
                        Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            OutlinedButton(onClick = { pickerTarget = "nut_from" }, modifier = Modifier.weight(1f)) {
                                // An empty date is shown as a dash.
                                Text("С ${nutFrom.take(10).ifEmpty { "—" }}")
                            }
                            Spacer(Modifier.width(8.dp))
                            OutlinedButton(onClick = { pickerTarget = "nut_to" }, modifier = Modifier.weight(1f)) {
                                Text("ПО ${nutTo.take(10).ifEmpty { "—" }}")
                            }
                        }
                        Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            listOf("structured" to "Приёмы пищи", "text" to "Текстом").forEach { (key, lbl) ->
                                FilterChip(
                                    selected = nutMode == key,
                                    onClick = { nutMode = key },
                                    label = { Text(lbl) },
                                )
                            }
                        }
                    }
                    // Switching the mode keeps both the meal list and the plain text. Only the
                    // active mode is used when sending.
                    if (nutMode == "structured") {
                        items(nutMeals.size) { i ->
                            val meal = nutMeals[i]
                            Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(meal.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                                TextButton(onClick = { mealForAdd = meal }) { Text("+ продукт") }
                            }
                            meal.items.forEach { item ->
                                Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text(item.name, Modifier.weight(1f), fontSize = 13.sp)
                                    OutlinedTextField(
                                        value = item.grams,
                                        onValueChange = {
                                            item.changeGrams(it)
                                        },
                                        singleLine = true,
                                        label = { Text("г") },
                                        modifier = Modifier.width(78.dp),
                                    )
                                    Text(
                                        "Б${item.protein} Ж${item.fat} У${item.carb}",
                                        modifier = Modifier.padding(start = 6.dp).width(120.dp),
                                        fontSize = 10.sp,
                                        color = Color(0xFF5A6789),
                                    )
                                }
                            }
                        }
                        item {
                            // New meals are appended at the end, starting with no products.
                            TextButton(onClick = { nutMeals.add(NutMealSel()) }) { Text("+ приём пищи") }
                        }
                    } else {
                        item {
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
                    item {
                        Spacer(Modifier.height(8.dp))
                        Text("Анализы", fontWeight = FontWeight.SemiBold)
                        if (analyses.value.isEmpty()) {
                            Text("Каталог анализов пуст", style = MaterialTheme.typography.labelSmall, color = Color(0xFF5A6789))
                        }
                    }
                    // Keys must be unique within the LazyColumn, because Compose throws on a
                    // duplicate key. This relies on analysis ids being distinct in the catalog.
                    items(analyses.value, key = { it.id }) { a ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // A missing entry counts as unchecked. Unchecking stores false rather
                            // than removing the key, so anSel can hold false entries.
                            Checkbox(checked = anSel[a.id] == true, onCheckedChange = { anSel[a.id] = it })
                            Text(a.name)
                        }
                    }
                }
                "training_plan" -> {
                    item {
                        Spacer(Modifier.height(8.dp))
                        Text("Упражнения и подходы", fontWeight = FontWeight.SemiBold)
                    }
                    items(exRows.size) { i ->
                        val row = exRows[i]
                        // The suggestion chips are drawn inside the first exercise row's item,
                        // only when the client's log returned exercise names.
                        if (i == 0 && clientExercises.isNotEmpty()) {
                            Text(
                                "Из журнала тренировок клиента:",
                                style = MaterialTheme.typography.labelSmall,
                                color = Color(0xFF5A6789),
                            )
                            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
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
                        ExerciseRowEditor(
                            row = row, idx = i + 1, catalog = exercises.value,
                            onDelete = { if (exRows.size > 1) exRows.remove(row) }, // не меньше одного упражнения
                        )
                    }
                    item {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                            TextButton(onClick = { exRows.add(ExerciseRow()) }) { Text("+ ещё упражнение") }
                        }
                        // кардио через оборудование
                        Spacer(Modifier.height(8.dp))
                        Text("Кардио через оборудование", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                        listOf("before" to "Кардио до тренировки", "after" to "Кардио после тренировки").forEach { (key, lbl) ->
                            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(lbl, Modifier.width(180.dp), style = MaterialTheme.typography.labelSmall, color = Color(0xFF5A6789))
                                OutlinedTextField(
                                    value = cardioMachine[key] ?: "",
                                    onValueChange = { cardioMachine[key] = it },
                                    singleLine = true, label = { Text("аппарат") },
                                    modifier = Modifier.weight(1f).padding(end = 4.dp),
                                )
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
                    item {
                        Spacer(Modifier.height(8.dp))
                        Text("Продукты и вес", fontWeight = FontWeight.SemiBold)
                        if (sportRows.isEmpty()) {
                            Text("Добавьте продукты", style = MaterialTheme.typography.labelSmall, color = Color(0xFF5A6789))
                        }
                    }
                    items(sportRows.size) { i ->
                        val row = sportRows[i]
                        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                            EditableDropdown(
                                label = "Продукт / напиток",
                                value = row.name,
                                onChange = { row.name = it },
                                options = Catalogs.foodBuiltins.map { it.name }.distinct().sorted(),
                                modifier = Modifier.weight(1f).padding(end = 6.dp),
                            )
                            OutlinedTextField(
                                value = row.grams.takeIf { it > 0 }?.toString() ?: "",
                                onValueChange = { row.grams = it.filter { c -> c.isDigit() }.toIntOrNull() ?: 0 },
                                singleLine = true, label = { Text("г") },
                                modifier = Modifier.width(84.dp),
                            )
                            // Removal takes this row's object out of the list. There is no lower
                            // bound, so the list may become empty.
                            TextButton(onClick = { sportRows.remove(row) }) { Text("Убрать") }
                        }
                    }
                    item {
                        TextButton(onClick = { sportRows.add(SportRow()) }) { Text("+ продукт") }
                    }
                }
                "step_plan" -> {
                    item {
                        Spacer(Modifier.height(8.dp))
                        Text("Цель", color = Color(0xFF5A6B7A))
                        OutlinedTextField(
                            value = stepGoal,
                            onValueChange = { if (it.all { c -> c.isDigit() }) stepGoal = it },
                            placeholder = { Text("10000") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                            supportingText = { Text("шагов в день", color = Color(0xFF9AA5B4)) },
                        )
                        Text("Режим", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp))
                        Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            listOf("specific" to "Конкретные дни", "quota" to "Квота в период").forEach { (key, lbl) ->
                                val sel = stepMode == key
                                Card(
                                    colors = CardDefaults.cardColors(containerColor = if (sel) Color(0xFF1F6FEB) else Color.White),
                                    onClick = { stepMode = key },
                                ) { Text(lbl, color = if (sel) Color.White else Color(0xFF2E3A59), modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) }
                            }
                        }
                        if (stepMode == "quota") {
                            Text("Спланировать", fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 8.dp))
                            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                OutlinedTextField(
                                    value = stepQuotaDays,
                                    onValueChange = { stepQuotaDays = it.filter(Char::isDigit) },
                                    singleLine = true,
                                    modifier = Modifier.width(96.dp),
                                )
                                Spacer(Modifier.width(8.dp))
                                Text("дней в")
                                Spacer(Modifier.width(4.dp))
                                // The open flag is keyed on stepQuotaPeriod, so choosing a period
                                // recreates it as closed.
                                val pPeriod = remember(stepQuotaPeriod) { mutableStateOf(false) }
                                Box {
                                    OutlinedButton(onClick = { pPeriod.value = true }) {
                                        // Any value other than "week" is shown as a month.
                                        Text(if (stepQuotaPeriod == "week") "неделю" else "месяц", Modifier.widthIn(min = 90.dp))
                                    }
                                    DropdownMenu(expanded = pPeriod.value, onDismissRequest = { pPeriod.value = false }) {
                                        DropdownMenuItem({ Text("неделю") }, { stepQuotaPeriod = "week"; pPeriod.value = false })
                                        DropdownMenuItem({ Text("месяц") }, { stepQuotaPeriod = "month"; pPeriod.value = false })
                                    }
                                }
                            }
                        }
                        // дни недели: 1 = ПН … 7 = ВС
                        Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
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
                        Text("Интервал", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp))
                        Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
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
                    item {
                        Spacer(Modifier.height(8.dp))
                        Text("Текст назначения", fontWeight = FontWeight.SemiBold)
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
            item {
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
