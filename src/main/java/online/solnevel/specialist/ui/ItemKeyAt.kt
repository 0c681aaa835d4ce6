package online.solnevel.specialist.ui

/**
 * Turns an item key into an index key; index must lie within items.
 */
private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
