/*
 * Holds two screens: a full-screen dialog for entering a lab panel (date, lab name and rows of
 * marker results) and a client's records tab. The dialog loads the marker catalogue once, keeps
 * the form in remembered MutableStates and passes them to AddPanelDialogContent. saveLabPanel
 * sends the panel, reports the saved count or an error, and clears busy. The records tab loads
 * records keyed on the client id and shows a skeleton until the first load ends. It then shows a
 * banner, an error or empty card, and the rows, and opens RecordEditor for a chosen or new record,
 * reloading after a save.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDate
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.net.LabMarker
import online.solnevel.specialist.net.LabResult
import online.solnevel.specialist.net.LicenseStatus
import online.solnevel.specialist.net.MedicalRecord
import online.solnevel.specialist.net.User

/**
 * cid and onSaved are not used here; they are only passed on to AddPanelDialogContent together
 * with the form state.
 */
@Composable
internal fun AddPanelDialog(cid: Int, onDismiss: () -> Unit, onSaved: (Int) -> Unit) {
    // Starts empty, so the marker picker has no matches until the catalogue arrives.
    val markers = remember { mutableStateOf<List<LabMarker>>(emptyList()) }
    // Defaults to today in ISO-8601 form (yyyy-MM-dd).
    val date = remember { mutableStateOf(LocalDate.now().toString()) }
    val labName = remember { mutableStateOf("") }
    // The form starts with one empty row.
    val rows = remember { mutableStateListOf(PanelRow()) }
    // busy and error are held here so they survive recomposition of the content; saveLabPanel
    // writes both.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // The scope belongs to the dialog's composition, so its coroutines are cancelled when the
    // dialog leaves.
    val scope = rememberCoroutineScope()

    // Runs once per dialog display. A failed marker load leaves an empty list instead of throwing,
    // so the picker simply finds no matches.
    LaunchedEffect(Unit) { setAddPanelMarkers(markers, runCatching { ApiCrm.markers() }.getOrElse { emptyList() }) }

    // Turning off the platform default width lets the Surface fill the whole screen instead of a
    // normal dialog box.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            AddPanelDialogContent(onDismiss, rows, date, labName, markers, error, scope, cid, onSaved, busy)
        }
    }
}

/**
 * A search-as-you-type picker over the loaded markers. onPick reports the chosen marker, and the
 * field then shows that marker's name.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MarkerPicker(list: List<LabMarker>, marker: LabMarker?, onPick: (LabMarker) -> Unit, modifier: Modifier) {
    // Keyed on marker, so picking a different marker resets the text to its name. A null marker
    // gives empty text.
    val query = remember(marker) { mutableStateOf(marker?.name.orEmpty()) }
    val expanded = remember { mutableStateOf(false) }
    // A blank query yields no matches, so the menu stays closed until the user types. Name and
    // code are matched case-insensitively, and at most 8 results are shown.
    val matches = list.filter {
        // The query "fe" matches any marker whose name or code contains "fe" in any letter case.
        markerPickerQuery(query).isNotBlank() &&
            (it.name.contains(markerPickerQuery(query), true) || it.code.contains(markerPickerQuery(query), true))
    }.take(8)
    ExposedDropdownMenuBox(
        expanded = markerPickerExpanded(expanded) && matches.isNotEmpty(),
        onExpandedChange = { setMarkerPickerExpanded(expanded, it) },
        modifier = modifier,
    ) {
        // Every keystroke sets expanded, so the menu appears as soon as the query finds a match.
        OutlinedTextField(
            value = markerPickerQuery(query),
            onValueChange = { setMarkerPickerQuery(query, it); setMarkerPickerExpanded(expanded, true) },
            singleLine = true,
            label = { Text("Маркер") },
            shape = FieldShape,
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryEditable, enabled = true),
        )
        // Stays hidden while there are no matches, even if the expanded flag is set.
        ExposedDropdownMenu(expanded = markerPickerExpanded(expanded) && matches.isNotEmpty(), onDismissRequest = { setMarkerPickerExpanded(expanded, false) }) {
            markerPickerItems(matches, onPick, query, expanded)
        }
    }
}

/**
 * These are thin accessors over MutableState. A read through them inside a composable still
 * subscribes that composable to the state.
 */
private fun addPanelMarkers(state: MutableState<List<LabMarker>>) = state.value

private fun addPanelDate(state: MutableState<String>) = state.value

private fun addPanelLabName(state: MutableState<String>) = state.value

private fun addPanelBusy(state: MutableState<Boolean>) = state.value

private fun setAddPanelBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun addPanelError(state: MutableState<String>) = state.value

private fun setAddPanelMarkers(state: MutableState<List<LabMarker>>, value: List<LabMarker>) { state.value = value }

private fun markerPickerQuery(state: MutableState<String>) = state.value

private fun setMarkerPickerQuery(state: MutableState<String>, value: String) { state.value = value }

private fun markerPickerExpanded(state: MutableState<Boolean>) = state.value

private fun setMarkerPickerExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// A picked marker fills the query with its name and closes the menu.
@Composable
private fun markerPickerItems(matches: List<LabMarker>, onPick: (LabMarker) -> Unit, query: MutableState<String>, expanded: MutableState<Boolean>) {
    // The unit follows after a comma when present: a name "X" with unit "g/L" shows as "X, g/L".
    // Setting the query also covers picking the same marker again, when remember(marker) would not
    // reset the text.
    matches.forEach { m ->
        DropdownMenuItem(
            text = { Text(if (m.unit.isBlank()) m.name else "${m.name}, ${m.unit}") },
            onClick = { onPick(m); setMarkerPickerQuery(query, m.name); setMarkerPickerExpanded(expanded, false) },
        )
    }
}

// Saves the filled rows as one dated panel; a row without a range gets the server's reference.
// The count of saved results goes to onSaved; busy drops whatever the outcome.
internal suspend fun saveLabPanel(cid: Int, rows: List<PanelRow>, date: MutableState<String>, labName: MutableState<String>, onSaved: (Int) -> Unit, error: MutableState<String>, busy: MutableState<Boolean>) {
    runCatching {
        // The lab name is trimmed. The date is sent exactly as it stands in the field.
        ApiCrm.addLabPanel(cid, addPanelDate(date), addPanelLabName(labName).trim(), rows.map {
            LabResult(marker_id = it.marker?.id ?: 0, value = it.value.toDoubleOrNull(), ref_low = it.refLow.toDoubleOrNull(), ref_high = it.refHigh.toDoubleOrNull())
        })
    }.onSuccess { onSaved(it.results.size) }.onFailure { error.value = it.message ?: "Ошибка" }
    // busy is cleared after either outcome. error is set only on failure and is never cleared on
    // success.
    setAddPanelBusy(busy, false)
}

/** Вкладка записей клиента: загружает записи и открывает редактор выбранной. */
@Composable
internal fun RecordsTabView(
    cid: Int,
    user: User,
    showBanner: Boolean,
    canPractice: Boolean,
    status: LicenseStatus?,
) {
    // error is null until the first load ends and shows the skeleton; a failed load sets an empty
    // list and the message, so the skeleton never stays up after an error.
    val recs = remember { mutableStateOf<List<MedicalRecord>>(emptyList()) }
    // A non-null selected record opens the editor below; setting it back to null closes the
    // editor.
    val selected = remember { mutableStateOf<MedicalRecord?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Reloads whenever cid changes, but recs is not reset, so the previous client's list stays
    // visible until the new request finishes.
    LaunchedEffect(cid) { reloadRecordsTab(cid, recs, error) }

    // Returns from the composable early while loading, so the editor below is not shown until a
    // list exists.
    val err = error.value ?: run {
        SkeletonList()
        return
    }
    val list = recs.value
    LazyColumn(contentPadding = PaddingValues(Spacing.lg)) {
        if (showBanner) {
            // The banner colour follows the licence: Green when practice is allowed, Gold
            // otherwise.
            item { NoticeBox(GateText.canPracticeBody(canPractice, status), if (canPractice) Green else Gold) }
            // A record with id 0 is created by the editor.
            item { Button(onClick = { selected.value = MedicalRecord(date = LocalDate.now().toString()) }, shape = pill) { Text("Новая запись") } }
        } else {
            item { NoticeBox("Записи приёмов ведёт врач; здесь — записи, открытые команде ухода.") }
        }
        // err is empty after a successful load, so only a failed load adds this card.
        if (err.isNotBlank()) {
            item { EmptyStateCard(err) }
        }
        // The "no records" card appears only when there is no error, so an empty list after a
        // failure shows just the error card.
        if (list.isEmpty() && err.isBlank()) {
            item { EmptyStateCard("Записей пока нет.") }
        }
        items(list.size) { i -> RecordsItemContent(list, i, showBanner, scope, cid, user, canPractice, error, recs, selected) }
    }
    // After a save the editor closes first, then the list reloads in the remembered scope.
    selected.value?.let { rec ->
        RecordEditor(cid, rec, canPractice, onDismiss = { selected.value = null }, onSaved = {
            selected.value = null
            scope.launch { reloadRecordsTab(cid, recs, error) }
        })
    }
}

/** Текст баннера допуска: что врач ведёт в записях при текущей лицензии. */
internal object GateText {
    /**
     * Without a licence, a non-blank status message goes in front with a trailing space: "Expired"
     * gives "Expired Без действующей…". A null or blank message leaves only the fixed sentence.
     */
    fun canPracticeBody(canPractice: Boolean, status: LicenseStatus?): String =
        if (canPractice) "Лицензия подтверждена: заключение, назначения и план контроля доступны."
        else (status?.message?.takeIf { it.isNotBlank() }?.let { "$it " } ?: "") +
            "Без действующей лицензии — записи без заключения, назначений и плана контроля."
}

// При ошибке список очищается, а текст ошибки показывается вместо него.
internal suspend fun recordsTabViewReload(cid: Int, recs: MutableState<List<MedicalRecord>>, error: MutableState<String?>) {
    // Every failure is caught and recorded, so the caller's coroutine never sees the exception.
    val result = runCatching { ApiCrm.records(cid) }
    result.onSuccess {
        recs.value = it
        // Moving error from null to empty marks the first load as done, which ends the skeleton in
        // RecordsTabView.
        error.value = ""
    }.onFailure {
        recs.value = emptyList()
        error.value = it.message ?: "Ошибка"
    }
}
