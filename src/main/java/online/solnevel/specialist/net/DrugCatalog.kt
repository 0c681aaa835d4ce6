/*
 * Serializable catalog of drug items plus recent strings; absent fields decode as empty lists.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class DrugCatalog(
    val items: List<DrugItem> = emptyList(),
    val recent: List<String> = emptyList(),
)
