package dev.calmerio.ui.component

import dev.calmerio.bridge.TsFileEntry

// Maps a lazy list index to the content type of the file at that index.
class ItemContentTypeOf(
    private val contentType: (TsFileEntry) -> Any?,
    private val files: List<TsFileEntry>,
) : (Int) -> Any? {
  /**
   * Same rules as ItemKeyOf: the index must be within files.
   */
  override fun invoke(index: Int): Any? = contentType(files[index])
}
