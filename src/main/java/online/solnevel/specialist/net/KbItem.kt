/*
 * Serializable item record in which every field has a default, so keys absent from decoded input
 * take it; is_published falls back to 1.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class KbItem(
    val id: Int = 0,
    val title: String = "",
    val summary: String = "",
    val category: String = "",
    val is_published: Int = 1,
    val author_name: String? = null
)
