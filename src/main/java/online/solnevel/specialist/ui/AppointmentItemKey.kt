/*
 * Wraps a per-appointment key function as a lookup by position in items.
 */
package online.solnevel.specialist.ui

import online.solnevel.specialist.net.Appointment

private fun appointmentItemKey(key: (Appointment) -> Any, items: List<Appointment>): (Int) -> Any {
    return { index -> key(items[index]) }
}
