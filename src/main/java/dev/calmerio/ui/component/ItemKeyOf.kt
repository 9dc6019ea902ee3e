package dev.calmerio.ui.component

import dev.calmerio.bridge.TsFileEntry

// Maps a lazy list index to the key of the file at that index.
class ItemKeyOf(
    private val key: (TsFileEntry) -> Any,
    private val files: List<TsFileEntry>,
) : (Int) -> Any {
  /**
   * An out-of-range index throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any = key(files[index])
}
