package dev.calmerio.ui.component

import dev.calmerio.bridge.TsFileEntry

// Maps a lazy list index to the key of the file at that index.
class ItemKeyOf(
    private val key: Function1<Any?, Any?>,
    private val files: List<TsFileEntry>,
) : Function1<Any?, Any?> {
  /**
   * A non-Number index throws ClassCastException, and an out-of-range index throws
   * IndexOutOfBoundsException.
   */
  override fun invoke(index: Any?): Any? = key(files[(index as Number).toInt()])
}
