/*
 * Turns a list and a key selector into a function that maps an index to that item's key.
 */
package dev.calmerio.service

internal class LazyItemsKeyAt<T>(private val items: List<T>, private val key: ((T) -> Any)) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
