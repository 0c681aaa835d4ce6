/*
 * Serializable template record; a missing id, text or title decodes to its default.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable data class ChatTemplate(val id: Int = 0, val text: String = "", val title: String = "")
