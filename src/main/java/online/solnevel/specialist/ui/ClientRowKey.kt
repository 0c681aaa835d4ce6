package online.solnevel.specialist.ui

import online.solnevel.specialist.net.ClientRow

// Maps an item index to the key of the client at that index
class ClientRowKey(
  private val key: (ClientRow) -> Any,
  private val items: List<ClientRow>,
) : (Int) -> Any? {
  /**
   * index must lie within the list captured here. The key comes from the client, not its position.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
