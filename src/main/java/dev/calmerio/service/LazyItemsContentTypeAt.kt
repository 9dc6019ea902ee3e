/*
 * Turns a list and a per-item selector into a function that maps an index to that item's content
 * type.
 */
package dev.calmerio.service

internal class LazyItemsContentTypeAt<T>(private val items: List<T>, private val contentType: ((T) -> Any?)) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
