package online.solnevel.specialist.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Every field holds the text as typed, so a value may be empty or non-numeric.
 */
internal class NutItemSel {
    var name by mutableStateOf("")
    var grams by mutableStateOf("")
    var calories by mutableStateOf("")
    var protein by mutableStateOf("")
    var fat by mutableStateOf("")
    var carbs by mutableStateOf("")
}
