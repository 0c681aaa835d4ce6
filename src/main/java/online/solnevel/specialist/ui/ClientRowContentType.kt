package online.solnevel.specialist.ui

import online.solnevel.specialist.net.ClientRow

// Maps an item index to the content type of the client at that index
class ClientRowContentType(
  private val contentType: (ClientRow) -> Any?,
  private val items: List<ClientRow>,
) : (Int) -> Any? {
  /**
   * index must lie within the list captured here. A null result is passed through unchanged.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
