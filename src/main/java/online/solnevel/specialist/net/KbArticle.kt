/*
 * Serializable article record; defaults make every key optional when decoding.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class KbArticle(
    val id: Int = 0,
    val title: String = "",
    val summary: String = "",
    val body: String = "",
    val category: String = "",
    val author_name: String? = null,
    val mine: Boolean = false,
)
