/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package online.solnevel.specialist.ui

// Тип содержимого элемента по его индексу в списке.
class ItemContentTypeWrapper<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
