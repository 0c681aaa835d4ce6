/*
 * Serializable marker record whose fields all have defaults, so absent keys still decode.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class LabMarker(
    val id: Int = 0,
    val code: String = "",
    val name: String = "",
    val unit: String = "",
    val category: String = ""
)
