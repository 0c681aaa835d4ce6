package online.solnevel.specialist.ui

/**
 * Returns null for every item, whatever it is given.
 */
object DashboardItemsNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
