/*
 * Holds one prescription record for kotlinx.serialization; every property has a default, so input
 * that omits a key still decodes.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serial keys exactly as written, and only cancelled_at and
 * strong_confirmed_at accept null.
 */
@Serializable
data class Prescription(
    val id: Int = 0,
    val drug_name: String = "",
    val dosage: String = "",
    val regimen: String = "",
    val start_date: String = "",
    val end_date: String = "",
    val status: String = "",
    val comment: String = "",
    val visibility: String = "",
    val doctor_name: String = "",
    val cancelled_at: String? = null,
    val strong_confirmed_at: String? = null,
    val basis: String = "",
    val basis_date: String = "",
    val basis_place: String = "",
    val basis_note: String = "",
)
