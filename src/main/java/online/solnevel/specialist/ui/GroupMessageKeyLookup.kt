/*
 * Turns a list index into an item key by passing both the index and the message at that index to
 * key.
 */
package online.solnevel.specialist.ui

import online.solnevel.specialist.net.GroupMessage

/** Лямбда ключа item'а: передаёт индекс и сообщение в функцию key. */
private class GroupMessageKeyLookup(
    private val key: (index: Int, item: GroupMessage) -> Any,
    private val items: List<GroupMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
