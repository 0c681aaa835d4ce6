/*
 * Login reply; missing fields decode as ok false and a null user.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val ok: Boolean = false,
    val user: User? = null
)
