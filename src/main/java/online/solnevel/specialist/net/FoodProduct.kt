/*
 * Serializable named food with brand and per-100g kcal, protein, fat and carbs; omitted numbers
 * decode as zero.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class FoodProduct(
    val name: String,
    val brand: String = "",
    val kcal_100g: Double = 0.0,
    val protein_100g: Double = 0.0,
    val fat_100g: Double = 0.0,
    val carbs_100g: Double = 0.0,
)
