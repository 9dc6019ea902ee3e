package dev.calmerio.ui.screen

import dev.calmerio.viewmodel.ChatMessage

/**
 * Casts both arguments to ChatMessage, so any other element type throws ClassCastException.
 */
class ChatMessageTimeComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as ChatMessage).timestamp, (b as ChatMessage).timestamp)
}
