/*
 * Serializable file entry; absent keys decode to id 0 and empty strings.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class ImagingFile(
    val id: Int = 0,
    val file_path: String = "",
    val title: String = "",
)
