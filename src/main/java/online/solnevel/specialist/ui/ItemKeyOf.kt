/*
 * Adapts a per-item key function into one looked up by list index.
 */
package online.solnevel.specialist.ui

class ItemKeyOf(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
