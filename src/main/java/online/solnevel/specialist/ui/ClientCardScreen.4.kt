package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.net.CareMember
import online.solnevel.specialist.net.IntakeData
import online.solnevel.specialist.net.LabPanel
import online.solnevel.specialist.net.LabResult
import online.solnevel.specialist.net.PatientCard

private fun cardOf(state: MutableState<PatientCard?>): PatientCard? {
    return state.value
}

private fun careTeamOf(state: MutableState<List<CareMember>?>): List<CareMember>? {
    return state.value
}

private fun cardTextOf(state: MutableState<String>): String {
    return state.value
}

private fun flagOf(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun textOf(state: MutableState<String>): String {
    return state.value
}

internal fun draftOf(state: MutableState<String>): String {
    return state.value
}

// Marks the card as saving, then saves the edited fields in the background.
private fun onSaveClicked(scope: CoroutineScope, state: MutableState<Boolean>, i: Int, state2: MutableState<String>, state3: MutableState<String>, state4: MutableState<String>) {
    // The flag is raised before the launch so the saving state shows at once; the same flag state
    // is handed to saveCardTab.
    setFlag(state, true)
    scope.launch { saveCardTab(i, state2, state3, state4, state) }
}

@Composable
private fun IntakeTabView(i: Int, z: Boolean) {
    // Not keyed on i, so when i changes the previous questionnaire stays shown until the new load
    // replaces it.
    val state = remember { mutableStateOf(null as IntakeData?) }
    // Keyed on i: a new id cancels the running load and starts another.
    LaunchedEffect(i) {
        // A failed load shows an empty questionnaire instead of the skeleton.
        setIntakeData(state, runCatching { ApiCrm.intake(i) }.getOrElse { IntakeData() })
    }
    val data = intakeDataOf(state)
    // Null means the load has not finished yet.
    if (data == null) {
        SkeletonList()
        return
    }
    LazyColumn(contentPadding = PaddingValues(Spacing.lg)) {
        item { IntakeHeader(data, z) }
        items(data.schema.size) { index -> IntakeSchemaItem(data, index) }
        item { IntakeFooter() }
    }
}

private fun intakeDataOf(state: MutableState<IntakeData?>): IntakeData? {
    return state.value
}

@Composable
private fun LabsTabView(i: Int, z: Boolean) {
    // Like the intake data, this survives a change of i until reloadPanels replaces it.
    val state2 = remember { mutableStateOf(null as List<LabPanel>?) }
    val state = remember { mutableStateOf(null as LabResult?) }
    val state4 = remember { mutableStateOf(false) }
    val state6 = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    LaunchedEffect(i) {
        reloadPanels(i, state2)
    }
    val list = panelsOf(state2)
    // Only null shows the skeleton; an empty list is a finished load and still renders the list.
    if (list == null) {
        SkeletonList()
        return
    }
    LazyColumn(contentPadding = PaddingValues(Spacing.lg)) {
        labsListContent(z, list, state4, state6, state, this)
    }
    val result = resultOf(state)
    // A non-null result opens the dialog; dismissing it resets the result to null, which closes
    // it.
    if (result != null) {
        DynamicsDialog(i, result, { setResult(state, null) })
    }
    if (dialogOpen(state4)) {
        AddPanelDialog(i, { setDialogOpen(state4, false) }, { code -> onPanelAdded(scope, state4, state6, i, state2, code) })
    }
}

private fun panelsOf(state: MutableState<List<LabPanel>?>): List<LabPanel>? {
    return state.value
}

private fun resultOf(state: MutableState<LabResult?>): LabResult? {
    return state.value
}

private fun dialogOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setDialogOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun nameOf(state: MutableState<String>): String {
    return state.value
}
