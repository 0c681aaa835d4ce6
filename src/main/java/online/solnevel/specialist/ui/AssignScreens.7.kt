package online.solnevel.specialist.ui

import androidx.compose.runtime.MutableState
import online.solnevel.specialist.net.AnalysisItem
import online.solnevel.specialist.net.AssignmentRow
import online.solnevel.specialist.net.ClientRow
import online.solnevel.specialist.net.Exercise
import online.solnevel.specialist.net.FoodProduct

// Small state reader and setter helpers used by the plans, new assignment and nutrition
// food dialog screens.
private fun nutFoodDialogReadText(state: MutableState<String>): String {
    // When called during composition, reading value subscribes the caller to this state, so it
    // recomposes after the next write.
    return state.value;
}

/**
 * Returns the list currently held; readers see a different list only after a setter assigns a new
 * one.
 */
private fun nutFoodDialogReadFoods(state: MutableState<List<FoodProduct>>): List<FoodProduct> {
    return state.value;
}

private fun nutFoodDialogReadQuery(state: MutableState<String>): String {
    return state.value;
}

/**
 * Assigning value is what notifies readers, so the whole list is replaced in one write rather than
 * edited in place.
 */
private fun plansScreenSetAssignments(state: MutableState<List<AssignmentRow>>, value: List<AssignmentRow>) {
    state.value = value;
}

/**
 * Internal, unlike the list setters, so other files in this module can set the selection; the
 * other internal setters here are open to them the same way.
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

private fun newAssignmentSetTags(state: MutableState<List<String>>, value: List<String>) {
    state.value = value;
}

/**
 * Each numbered setter writes only the state passed in; the caller decides which field that is.
 */
internal fun newAssignmentSetText42(state: MutableState<String>, value: String) {
    state.value = value;
}

internal fun newAssignmentSetText45(state: MutableState<String>, value: String) {
    state.value = value;
}

internal fun newAssignmentSetText48(state: MutableState<String>, value: String) {
    state.value = value;
}

internal fun newAssignmentSetText54(state: MutableState<String>, value: String) {
    state.value = value;
}

internal fun newAssignmentSetText57(state: MutableState<String>, value: String) {
    state.value = value;
}

internal fun newAssignmentSetText60(state: MutableState<String>, value: String) {
    state.value = value;
}

internal fun newAssignmentSetText63(state: MutableState<String>, value: String) {
    state.value = value;
}

internal fun newAssignmentSetMealSel(state: MutableState<NutMealSel>, value: NutMealSel) {
    state.value = value;
}

internal fun newAssignmentSetText70(state: MutableState<String>, value: String) {
    state.value = value;
}

internal fun newAssignmentSetText73(state: MutableState<String>, value: String) {
    state.value = value;
}

internal fun newAssignmentSetText77(state: MutableState<String>, value: String) {
    state.value = value;
}

internal fun newAssignmentSetText80(state: MutableState<String>, value: String) {
    state.value = value;
}

internal fun newAssignmentSetText83(state: MutableState<String>, value: String) {
    state.value = value;
}

internal fun newAssignmentSetText86(state: MutableState<String>, value: String) {
    state.value = value;
}

internal fun newAssignmentSetText89(state: MutableState<String>, value: String) {
    state.value = value;
}

private fun newAssignmentSetText98(state: MutableState<String>, value: String) {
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
