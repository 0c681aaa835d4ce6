/*
 * Serializable dated progress entry; weight and volume stay null when absent.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class ProgressPoint(
    val log_date: String = "",
    val weight: Double? = null,
    val volume: Double? = null,
)
