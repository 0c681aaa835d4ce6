/*
 * Serializable drug entry; a missing name or category decodes to its default value.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class DrugItem(
    val name: String = "",
    val category: String = ""
)
