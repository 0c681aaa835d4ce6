package online.solnevel.specialist.ui

import online.solnevel.specialist.net.ClientRow

class ItemKeyAt(
    private val key: (ClientRow) -> Any,
    private val items: List<ClientRow>
) : (Int) -> Any {

    /**
     * The index must be inside items or this throws; keys must be unique.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
