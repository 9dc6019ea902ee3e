package dev.calmerio.service

/**
 * Maps a list index to its item's key; an out-of-range index throws.
 */
internal class LazyItemsKeyAt(private val items: List<Any>, private val key: ((Any) -> Any)) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
