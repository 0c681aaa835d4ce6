package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; missing fields take defaults.
 */
@Serializable
data class User(
  val id: Int,
  val email: String = "",
  val phone: String = "",
  val full_name: String = "",
  val role: String = "",
  val specialist_type: String = "",
  val avatar_path: String? = null,
)
