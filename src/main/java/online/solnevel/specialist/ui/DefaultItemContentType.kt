package online.solnevel.specialist.ui

// Тип содержимого по умолчанию: для любого элемента — null.
object DefaultItemContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
