package online.solnevel.specialist.ui

import androidx.compose.runtime.MutableState
import online.solnevel.specialist.net.AnalysisItem
import online.solnevel.specialist.net.ClientRow
import online.solnevel.specialist.net.Exercise

// ═══════════════════════ helpers ══════════════════════════════════════════

// чтение/запись состояний экрана NewAssignmentScreen

@Suppress("UNCHECKED_CAST")
private fun readClientRows(s: MutableState<*>) = s.value as List<ClientRow>
/**
 * Only the List type is checked at runtime. A wrong element type fails later, at the point where
 * an element is used.
 */
@Suppress("UNCHECKED_CAST")
private fun readExercises(s: MutableState<*>) = s.value as List<Exercise>
@Suppress("UNCHECKED_CAST")
private fun readAnalysisItems(s: MutableState<*>) = s.value as List<AnalysisItem>
@Suppress("UNCHECKED_CAST")
private fun readStringList(s: MutableState<*>) = s.value as List<String>
/**
 * Throws if the state holds null or a type other than Int. The same applies to every String,
 * Boolean and NutMealSel reader below.
 */
private fun readIntValue1(s: MutableState<*>) = s.value as Int
/**
 * This cast is unchecked, so a state of another type accepts the Int without error. The mismatch
 * only fails on the next typed read of that state.
 */
private fun writeIntValue1(s: MutableState<*>, v: Int) { (s as MutableState<Int>).value = v }
private fun readText1(s: MutableState<*>) = s.value as String
private fun readText2(s: MutableState<*>) = s.value as String
private fun readText3(s: MutableState<*>) = s.value as String
private fun readIntValue2(s: MutableState<*>) = s.value as Int
private fun writeIntValue2(s: MutableState<*>, v: Int) { (s as MutableState<Int>).value = v }
private fun readText4(s: MutableState<*>) = s.value as String
private fun readText5(s: MutableState<*>) = s.value as String
private fun readText6(s: MutableState<*>) = s.value as String
private fun readText7(s: MutableState<*>) = s.value as String
private fun readNutMealSel(s: MutableState<*>) = s.value as NutMealSel
private fun readText8(s: MutableState<*>) = s.value as String
private fun readText9(s: MutableState<*>) = s.value as String
private fun readText10(s: MutableState<*>) = s.value as String
private fun readText11(s: MutableState<*>) = s.value as String
private fun readText12(s: MutableState<*>) = s.value as String
private fun readText13(s: MutableState<*>) = s.value as String
private fun readText14(s: MutableState<*>) = s.value as String
private fun readFlag1(s: MutableState<*>) = s.value as Boolean
private fun writeFlag1(s: MutableState<*>, v: Boolean) { (s as MutableState<Boolean>).value = v }
private fun readFlag2(s: MutableState<*>) = s.value as Boolean
private fun writeFlag2(s: MutableState<*>, v: Boolean) { (s as MutableState<Boolean>).value = v }
private fun readText15(s: MutableState<*>) = s.value as String
private fun readFlag3(s: MutableState<*>) = s.value as Boolean
private fun writeFlag3(s: MutableState<*>, v: Boolean) { (s as MutableState<Boolean>).value = v }
