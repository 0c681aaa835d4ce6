/*
 * Holds a decoded record with an ok flag, a message and nullable numeric fields; every field has a
 * default, so missing keys still decode.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

/**
 * Serialized keys match the property names exactly, underscores included, because nothing renames
 * them.
 */
@Serializable
data class Macros(
    val ok: Boolean = false,
    val message: String = "",
    val bmr: Double? = null,
    val tdee: Int? = null,
    val target_kcal: Int? = null,
    val activity_label: String = "",
    val goal_label: String = "",
    val protein_g: Int? = null,
    val fat_g: Int? = null,
    val carbs_g: Int? = null,
    val weight: Double? = null,
    val height: Double? = null,
    val age: Int? = null,
)
