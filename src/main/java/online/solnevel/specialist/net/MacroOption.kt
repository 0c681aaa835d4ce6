/*
 * Serializable code-and-label pair; fields missing from input decode to empty strings.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class MacroOption(
    val code: String = "",
    val label: String = "",
)
