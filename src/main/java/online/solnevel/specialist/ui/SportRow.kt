/*
 * Holds one editable row as Compose state, where only name can be preset and dose and timing start
 * empty.
 */
package online.solnevel.specialist.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class SportRow(name: String = "") {
    var name by mutableStateOf(name)
    var dose by mutableStateOf("")
    var timing by mutableStateOf("")
}
