package online.solnevel.specialist.ui

// Тип содержимого по умолчанию: для любого элемента null.
private val NullContentType = { _: Any? -> null }
