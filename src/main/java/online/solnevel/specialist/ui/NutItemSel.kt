/*
 * Keeps one food item's editable fields as Compose state; with a searched product attached,
 * entering grams recalculates calories and macros from its per-100 g values.
 */
package online.solnevel.specialist.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import online.solnevel.specialist.net.FoodProduct
import kotlin.math.roundToInt

internal class NutItemSel {
    var name by mutableStateOf("")
    var grams by mutableStateOf("")
    var calories by mutableStateOf("")
    var protein by mutableStateOf("")
    var fat by mutableStateOf("")
    var carbs by mutableStateOf("")
    // Продукт из поиска: по нему граммы пересчитываются в ккал и БЖУ
    var product by mutableStateOf<FoodProduct?>(null)

    fun changeGrams(g: String) {
        grams = g
        val p = product ?: return
        // Unparsable grams count as zero, so every nutrient shows "0.0".
        val k = (g.toDoubleOrNull() ?: 0.0) / 100
        // Rounds to tenths: 52.0 per 100 g at 150 g gives "78.0".
        fun v(per100: Double) = ((per100 * k * 10).roundToInt() / 10.0).toString()
        calories = v(p.kcal_100g); protein = v(p.protein_100g); fat = v(p.fat_100g); carbs = v(p.carbs_100g)
    }
}
