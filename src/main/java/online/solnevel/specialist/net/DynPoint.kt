/*
 * Serializable reading whose value may be null, with unit and date kept as plain strings.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class DynPoint(
    val value: Double? = null,
    val unit: String = "",
    val date: String = ""
)
