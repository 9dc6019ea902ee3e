package dev.calmerio.service

/**
 * Maps a list index to its item's content type; an out-of-range index throws.
 */
internal class LazyItemsContentTypeAt(private val items: List<Any>, private val contentType: ((Any) -> Any?)) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
