package online.solnevel.specialist.ui

/**
 * Index-based content type lookup; throws when index lies outside items.
 */
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
