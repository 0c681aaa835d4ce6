/*
 * Serializable state record; every field has a default, so a decoded input missing any key still
 * builds one.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class IdsState(
    val state: String = "none",
    val at: String = "",
    val via: String = "",
    val details: String? = null,
    val signed_on: String = "",
)
