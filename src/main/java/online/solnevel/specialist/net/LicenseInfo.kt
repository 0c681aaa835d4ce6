/*
 * Holds a serializable license record: a status object, string maps, string lists and one boolean
 * flag.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so any key may be absent when decoding.
 */
@Serializable
data class LicenseInfo(
    val status: LicenseStatus = LicenseStatus(),
    val fields: Map<String, String> = emptyMap(),
    val extract: Boolean = false,
    val roles: Map<String, String> = emptyMap(),
    val consult_only_allowed: List<String> = emptyList(),
    val license_required_for: List<String> = emptyList(),
)
