package online.solnevel.specialist.ui

/**
 * Maps a position to the key of items[it]. An out-of-range index throws.
 */
class DashboardItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(it: Int) = key(items[it])
}
