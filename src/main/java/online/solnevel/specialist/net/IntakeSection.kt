/*
 * Serializable intake section holding its fields; defaults let absent keys decode without errors.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class IntakeSection(
    val code: String = "",
    val title: String = "",
    val medical: Boolean = false,
    val fields: List<IntakeField> = emptyList(),
)
