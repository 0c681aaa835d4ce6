/*
 * Turns a per-row content-type function into an index lookup over items.
 */
package online.solnevel.specialist.ui

import online.solnevel.specialist.net.ClientRow

class ItemContentTypeAt(
    private val contentType: (ClientRow) -> Any?,
    private val items: List<ClientRow>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
