/*
 * Serializable status record decoded from JSON by kotlinx.serialization; every field has a
 * default, so a payload missing any key still decodes.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each SerialName key equals its property name, so snake_case and camelCase keys are read as
 * written. When daysLeft is absent it stays null, not zero.
 */
@Serializable
data class LicenseStatus(
    @SerialName("is_doctor") val is_doctor: Boolean = false,
    @SerialName("can_practice") val can_practice: Boolean = false,
    val reason: String = "",
    val message: String = "",
    val number: String = "", val entity: String = "", val inn: String = "",
    @SerialName("expires_at") val expires_at: String = "",
    @SerialName("registry_checked_at") val registry_checked_at: String = "",
    @SerialName("recheck_due") val recheck_due: String = "",
    val address: String = "", val works: String = "",
    val has_document: Boolean = false,
    val hasActive: Boolean = false,
    val expiringSoon: Boolean = false,
    val daysLeft: Int? = null,
)
