/*
 * Holds a serializable cycle snapshot whose fields all default to false, null or empty, so absent
 * keys still decode.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class CycleStatus(
    val has_data: Boolean = false,
    val day: Int? = null,
    val cycle_length: Int? = null,
    val phase: String = "",
    val phase_name: String = "",
    val phase_hint: String = "",
    val next_expected: String = "",
)
