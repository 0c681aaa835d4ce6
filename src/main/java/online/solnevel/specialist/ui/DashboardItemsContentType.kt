package online.solnevel.specialist.ui

/**
 * Maps a position to the content type of items[index]. An out-of-range index throws.
 */
class DashboardItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
