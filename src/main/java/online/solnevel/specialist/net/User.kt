/*
 * Holds one user record that kotlinx.serialization encodes and decodes under the property names
 * exactly as written.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails when it is absent; any other missing field takes its
 * default, and the nullable ratings, targets and avatar_path stay null.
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
  val first_name: String = "",
  val last_name: String = "",
  val avg_effectiveness: Double? = null,
  val rating: Double? = null,
  val document_accepted: Boolean = false,
  val agency_accepted_at: String = "",
  val is_specialist: Boolean = false,
  val target_rating_min: Double? = null,
  val target_rating_max: Double? = null,
  val pre_consult_target: Double? = null,
  val program_adherence_target: Double? = null,
)
