/*
 * A function object that maps every item, even null, to null.
 */
package online.solnevel.specialist.ui

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
