/*
 * Defines chat messages and their file attachments. migrateMessage turns a message that holds only
 * a file link in its text into one with a parsed attachment.
 */
package dev.calmerio.viewmodel

/** A file a message links to; filePath is the local copy once one is loaded. */
data class FileAttachment(
    val fileName: String,
    val fileSize: Long,
    val filePath: String,
    val isImage: Boolean,
    val channelId: Long,
    val dir: String = "/",
)

/**
 * timestamp defaults to the moment the message object is created, unless a stored value is given.
 */
data class ChatMessage(
    val sender: String,
    val message: String,
    val isMe: Boolean,
    val isPrivate: Boolean = false,
    val privateClientId: Int? = null,
    val attachment: FileAttachment? = null,
    val timestamp: Long = System.currentTimeMillis(),
)

/** Gives a message that is a `ts3file://` link, as older saved messages are, its attachment. */
fun migrateMessage(message: ChatMessage): ChatMessage {
    /**
     * Messages that already have an attachment or are not file links are returned as they are.
     */
    if (message.attachment != null || !message.message.startsWith("ts3file://")) return message
    /**
     * Splits the query after '?' on '&' and decodes each value; a pair without '=' maps the whole
     * pair text to itself, and a repeated key keeps its last value.
     */
    val query = message.message.substringAfter('?').split('&').associate { it.substringBefore('=') to android.net.Uri.decode(it.substringAfter('=')) }
    /**
     * A link without a filename stays a plain text message.
     */
    val name = query["filename"] ?: return message
    /**
     * Missing size or channel becomes 0 and a missing path "/"; the path stays empty because
     * nothing is local yet; for example "Photo.JPG" gives extension "jpg", which is then looked up
     * in the comma-separated IMAGE_EXTENSIONS.
     */
    val attachment = FileAttachment(name, query["size"]?.toLongOrNull() ?: 0, "",
        name.substringAfterLast('.', "").lowercase() in IMAGE_EXTENSIONS.split(","),
        query["channel"]?.toLongOrNull() ?: 0, query["path"] ?: "/")
    return message.copy(attachment = attachment)
}
