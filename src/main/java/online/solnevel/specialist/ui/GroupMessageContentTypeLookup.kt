/*
 * Gives every group message row a null content type, so all rows share one reusable layout.
 */
package online.solnevel.specialist.ui

import online.solnevel.specialist.net.GroupMessage

/** Тип item'а для переиспользования composition (типа здесь нет → null). */
private class GroupMessageContentTypeLookup(private val items: List<GroupMessage>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The list is still indexed first, so an index outside the list throws before null is
        // returned.
        items[index].let { return null }
    }
}
