/*
 * Serializable category holding a code and a label, both defaulting to empty strings.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class KbCategory(
    val code: String = "",
    val label: String = ""
)
