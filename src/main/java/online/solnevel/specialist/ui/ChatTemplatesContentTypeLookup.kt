/*
 * Turns a per-template content-type function into an index lookup for lazy lists; an index outside
 * items throws.
 */
package online.solnevel.specialist.ui

import online.solnevel.specialist.net.ChatTemplate

internal class ChatTemplatesContentTypeLookup(
    private val contentType: (ChatTemplate) -> Any?,
    private val items: List<ChatTemplate>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
