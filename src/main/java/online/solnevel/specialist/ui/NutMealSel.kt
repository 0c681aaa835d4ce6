package online.solnevel.specialist.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class NutMealSel(type: String = "breakfast") {
    /**
     * label is computed once from the constructor type, so assigning type later leaves label
     * unchanged.
     */
    var type by mutableStateOf(type)
    // Подпись приёма пищи из MEAL_TYPES; если тип неизвестен — сам тип
    var label by mutableStateOf(MEAL_TYPES.firstOrNull { it.first == type }?.second ?: type)
    val items = mutableStateListOf<NutItemSel>()
}
