/*
 * Maps a list index to its template's key through the given function; the index must lie within
 * items.
 */
package online.solnevel.specialist.ui

import online.solnevel.specialist.net.ChatTemplate

internal class ChatTemplatesKeyLookup(
    private val key: (ChatTemplate) -> Any,
    private val items: List<ChatTemplate>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
