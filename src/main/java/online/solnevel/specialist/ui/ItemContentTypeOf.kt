/*
 * Adapts a per-item content-type function into one looked up by list index.
 */
package online.solnevel.specialist.ui

class ItemContentTypeOf(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
