/*
 * Serializable chat snapshot; every field has a default, so decoding tolerates missing keys.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class ChatHistory(
    val messages: List<ChatMessage> = emptyList(),
    val other: ChatOther? = null,
    val me: Int = 0,
)
