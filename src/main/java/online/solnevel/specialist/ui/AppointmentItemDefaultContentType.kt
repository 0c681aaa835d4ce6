package online.solnevel.specialist.ui

// Default content type for list items: none.
private fun defaultContentType(): (Any?) -> Any? = { null }
