/*
 * Wraps a per-appointment content-type function as a lookup by position in items.
 */
package online.solnevel.specialist.ui

import online.solnevel.specialist.net.Appointment

private fun appointmentItemContentType(contentType: (Appointment) -> Any?, items: List<Appointment>): (Int) -> Any? {
    return { index -> contentType(items[index]) }
}
