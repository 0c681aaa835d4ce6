/*
 * Turns a per-item key function into a key lookup by list index.
 */
package online.solnevel.specialist.ui

// Ключ элемента по его индексу в списке.
class ItemKeyWrapper<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
