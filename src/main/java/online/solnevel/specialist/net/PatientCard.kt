/*
 * Holds one patient's profile, latest body measurements and sharing flags as a
 * kotlinx.serialization model; every property has a default, so a field missing from the input
 * decodes to its default instead of failing.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

/**
 * The snake_case property names are used as the serialized keys, since no property sets a
 * different name; dates stay as raw strings.
 */
@Serializable
data class PatientCard(
    val id: Int = 0,
    val full_name: String = "",
    val email: String = "",
    val phone: String = "",
    val gender: String = "",
    val birth_date: String = "",
    val status: String = "active",
    val height: Double? = null,
    val weight: Double? = null,
    val bmi: Double? = null,
    val bmi_category: String = "",
    val waist: Double? = null,
    val measured_at: String = "",
    val first_appointment: String = "",
    val last_appointment: String = "",
    val tags: List<String> = emptyList(),
    val consult_consent_at: String = "",
    val active_drugs: Int? = null,
    val ids: IdsState? = null,
    val trainer_share: Boolean = false,
    val doctors_share: Boolean = false,
)
