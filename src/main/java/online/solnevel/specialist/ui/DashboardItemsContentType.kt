package online.solnevel.specialist.ui

/**
 * Maps a position to the content type of items[it]. An out-of-range index throws.
 */
class DashboardItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(it: Int) = contentType(items[it])
}
