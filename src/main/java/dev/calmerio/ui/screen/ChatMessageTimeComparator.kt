package dev.calmerio.ui.screen

import dev.calmerio.viewmodel.ChatMessage

/**
 * Orders messages by timestamp, oldest first.
 */
class ChatMessageTimeComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int =
        compareValues(a.timestamp, b.timestamp)
}
