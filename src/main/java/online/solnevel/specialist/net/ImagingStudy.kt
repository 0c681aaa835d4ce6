/*
 * Describes one imaging study and its attached files as a data class that kotlinx.serialization
 * can encode and decode.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a field succeeds with zero, an empty
 * string or an empty list.
 */
@Serializable
data class ImagingStudy(
    val id: Int = 0,
    val study_type: String = "",
    val date: String = "",
    val clinic: String = "",
    val conclusion: String = "",
    val comment: String = "",
    val files: List<ImagingFile> = emptyList(),
    val prev_date: String = "",
    val prev_conclusion: String = ""
)
