package dev.calmerio.ui.component

import dev.calmerio.bridge.TsFileEntry

// Maps a lazy list index to the content type of the file at that index.
class ItemContentTypeOf(
    private val contentType: Function1<Any?, Any?>,
    private val files: List<TsFileEntry>,
) : Function1<Any?, Any?> {
  /**
   * Same rules as ItemKeyOf: the index must be a Number within files.
   */
  override fun invoke(index: Any?): Any? = contentType(files[(index as Number).toInt()])
}
