/*
 * Holds one editable exercise entry as Compose state, so a change to any field recomposes the UI
 * that reads it.
 */
package online.solnevel.specialist.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class ExerciseRow {
    var name by mutableStateOf("")
    var sets by mutableStateOf("")
    var reps by mutableStateOf("")
    var weight by mutableStateOf("")
    /**
     * Rest is an Int defaulting to 60, while the other fields start as empty strings.
     */
    var restSeconds by mutableStateOf(60)
    var note by mutableStateOf("")
}
