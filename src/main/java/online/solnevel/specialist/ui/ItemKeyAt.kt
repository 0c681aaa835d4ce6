/*
 * Maps an index to the key of that row in items.
 */
package online.solnevel.specialist.ui

import online.solnevel.specialist.net.ClientRow

class ItemKeyAt(
    private val key: (ClientRow) -> Any,
    private val items: List<ClientRow>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
