package dev.calmerio.ui.component

// Default per-item content type of the lazy list: yields null for every item.
object NullContentType : (Any?) -> Any? {
  /**
   * Null means no custom value, so the list uses its defaults.
   */
  override fun invoke(item: Any?): Any? = null
}
