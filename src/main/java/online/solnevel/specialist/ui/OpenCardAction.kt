/*
 * Adapts an open-card callback into a no-argument handler passing the row's id and full name.
 */
package online.solnevel.specialist.ui

import online.solnevel.specialist.net.ClientRow

private class OpenCardAction(
    private val onOpenCard: (Int, String) -> Unit,
    private val row: ClientRow
) : () -> Unit {
    override fun invoke() = onOpenCard(row.id, row.full_name)
}
