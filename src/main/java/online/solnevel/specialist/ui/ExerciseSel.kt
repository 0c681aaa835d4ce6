package online.solnevel.specialist.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Form state for one exercise. Every field holds the text as typed, and rest starts prefilled at
 * 60 seconds.
 */
internal class ExerciseSel {
    var checked by mutableStateOf(false)
    var sets by mutableStateOf("")       // Подходы
    var reps by mutableStateOf("")       // Число раз
    var weight by mutableStateOf("")     // Рабочий вес
    var restSeconds by mutableStateOf("60") // Отдых между подходами, сек
    var note by mutableStateOf("")       // Примечание
}
