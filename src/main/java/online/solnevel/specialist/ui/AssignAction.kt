/*
 * Adapts an assign callback into a no-argument handler that passes the row id.
 */
package online.solnevel.specialist.ui

import online.solnevel.specialist.net.ClientRow

internal class AssignAction(
    private val onAssign: (Int) -> Unit,
    private val row: ClientRow
) : () -> Unit {
    override fun invoke() = onAssign(row.id)
}
