package online.solnevel.specialist.ui

import kotlin.jvm.internal.Lambda

// Default content type for list items: none
object ItemsNullContentType : Lambda<Any?>(1), (Any?) -> Any? {
  /**
   * Every item gets null, so all rows share one content type.
   */
  override fun invoke(p1: Any?): Any? = null
}
