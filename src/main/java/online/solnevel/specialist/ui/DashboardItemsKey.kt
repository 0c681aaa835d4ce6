package online.solnevel.specialist.ui

/**
 * Maps a position to the key of items[index]. An out-of-range index throws.
 */
class DashboardItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
