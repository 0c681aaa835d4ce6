package online.solnevel.specialist.ui

// Default content type for list items: none
object ItemsNullContentType : (Any?) -> Any? {
  /**
   * Every item gets null, so all rows share one content type.
   */
  override fun invoke(item: Any?): Any? = null
}
