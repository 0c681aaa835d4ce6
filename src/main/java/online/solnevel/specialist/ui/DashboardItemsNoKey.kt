package online.solnevel.specialist.ui

/**
 * Returns null for every item, whatever it is given.
 */
object DashboardItemsNoKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?) = null
}
