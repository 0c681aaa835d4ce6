/*
 * Serializable exercise record; only id is required, and missing text fields decode as empty
 * strings.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class Exercise(
    val id: Int,
    val name: String = "",
    val description: String = "",
    val video_url: String = ""
)
