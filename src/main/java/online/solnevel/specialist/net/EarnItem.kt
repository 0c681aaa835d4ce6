/*
 * Serializable earnings record; each field defaults to zero or empty, so records missing keys
 * still decode.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class EarnItem(
    val id: Int = 0,
    val client_name: String = "",
    val gross_amount: Double = 0.0,
    val commission: Double = 0.0,
    val amount: Double = 0.0,
    val status: String = "",
    val note: String = "",
    val created_at: String = ""
)
