/*
 * Serializable pair of category and item lists; any absent field decodes as an empty list.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class KbList(
    val categories: List<KbCategory> = emptyList(),
    val items: List<KbItem> = emptyList()
)
