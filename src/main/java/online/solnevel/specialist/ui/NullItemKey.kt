/*
 * Function object that ignores its argument and always returns null.
 */
package online.solnevel.specialist.ui

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
