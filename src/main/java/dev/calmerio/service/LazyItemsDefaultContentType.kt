/*
 * A function object for a lazy list's content-type lambda that returns null for any item.
 */
package dev.calmerio.service

/**
 * Returns null for every item, so all rows share a single content type.
 */
internal object LazyItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
