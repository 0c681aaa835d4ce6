/*
 * Serializable record of an id and a full_name, which may be missing when decoding and then
 * becomes empty.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable data class ChatOther(val id: Int, val full_name: String = "")
