package dev.calmerio.ui.component

// Default per-item lambda of the lazy list: yields null for every item.
object NullItemKey : Function1<Any?, Void?> {
  /**
   * Null means no custom value, so the list uses its defaults.
   */
  override fun invoke(index: Any?): Void? = null
}
