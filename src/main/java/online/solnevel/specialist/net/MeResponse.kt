/*
 * Session reply; authenticated must be present, while user and reason default to null.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val authenticated: Boolean,
    val user: User? = null,
    val reason: String? = null
)
