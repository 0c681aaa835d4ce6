package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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

import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.net.LabMarker

@Composable
private fun AddPanelDialog(cid: Int, onDismiss: () -> Unit, onSaved: (Int) -> Unit) {
    val markers = remember { mutableStateOf<List<LabMarker>>(emptyList()) }
    // Defaults to today in ISO-8601 form (yyyy-MM-dd).
    val date = remember { mutableStateOf(LocalDate.now().toString()) }
    val labName = remember { mutableStateOf("") }
    // The form starts with one empty row.
    val rows = remember { mutableStateListOf(PanelRow()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Runs once per dialog display. A failed marker load leaves an empty list instead of throwing,
    // so the picker simply finds no matches.
    LaunchedEffect(Unit) { setAddPanelMarkers(markers, runCatching { ApiCrm.markers() }.getOrElse { emptyList() }) }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            addPanelDialogContent(onDismiss, rows, date, labName, markers, error, scope, cid, onSaved, busy)
        }
    }
}

@Composable
fun MarkerPicker(list: List<LabMarker>, marker: LabMarker?, onPick: (LabMarker) -> Unit, modifier: Modifier) {
    // Keyed on marker, so picking a different marker resets the text to its name. A null marker
    // gives empty text.
    val query = remember(marker) { mutableStateOf(marker?.name.orEmpty()) }
    val expanded = remember { mutableStateOf(false) }
    // A blank query yields no matches, so the menu stays closed until the user types. Name and
    // code are matched case-insensitively, and at most 8 results are shown.
    val matches = list.filter {
        markerPickerQuery(query).isNotBlank() &&
            (it.name.contains(markerPickerQuery(query), true) || it.code.contains(markerPickerQuery(query), true))
    }.take(8)
    ExposedDropdownMenuBox(
        expanded = markerPickerExpanded(expanded) && matches.isNotEmpty(),
        onExpandedChange = { setMarkerPickerExpanded(expanded, it) },
        modifier = modifier,
    ) {
        OutlinedTextField(
            value = markerPickerQuery(query),
            onValueChange = { setMarkerPickerQuery(query, it); setMarkerPickerExpanded(expanded, true) },
            singleLine = true,
            label = { Text("Маркер") },
            shape = fieldShape,
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryEditable, enabled = true),
        )
        // Stays hidden while there are no matches, even if the expanded flag is set.
        ExposedDropdownMenu(expanded = markerPickerExpanded(expanded) && matches.isNotEmpty(), onDismissRequest = { setMarkerPickerExpanded(expanded, false) }) {
            markerPickerItems(matches, onPick, query, expanded)
        }
    }
}

private fun addPanelMarkers(state: MutableState<List<LabMarker>>) = state.value

private fun addPanelDate(state: MutableState<String>) = state.value

private fun addPanelLabName(state: MutableState<String>) = state.value

private fun addPanelBusy(state: MutableState<Boolean>) = state.value

private fun setAddPanelBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun addPanelError(state: MutableState<String>) = state.value
