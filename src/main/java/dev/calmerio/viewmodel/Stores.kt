/*
 * Persists bookmarks and per-server chat history as JSON strings in private shared preferences,
 * and caches decoded icons in memory and on disk. Records are stored as positional arrays, so
 * field order in writing and reading must match.
 */
package dev.calmerio.viewmodel

import android.content.Context
import dev.calmerio.service.decodeImage
import dev.tslib.TsConnection
import androidx.compose.ui.graphics.ImageBitmap
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * name defaults to the address until updateServerInfo sets a server name.
 */
data class Bookmark(
    val address: String,
    val nickname: String,
    val password: String,
    val channel: String,
    val name: String = address,
    val iconId: Long = 0,
)

class BookmarkStore(context: Context) {
    private val prefs = context.getSharedPreferences("bookmarks", Context.MODE_PRIVATE)

    /**
     * A missing entry reads as "[]" and so gives an empty list; each bookmark is a six-element
     * array in field order.
     */
    fun load(): List<Bookmark> = JSONArray(prefs.getString("list", "[]")).let { a ->
        List(a.length()) { i ->
            a.getJSONArray(i).run { Bookmark(getString(0), getString(1), getString(2), getString(3), getString(4), getLong(5)) }
        }
    }

    /**
     * apply writes in the background and returns the stored list unchanged.
     */
    private fun store(list: List<Bookmark>) = list.also { l ->
        prefs.edit().putString("list", JSONArray(l.map { listOf(it.address, it.nickname, it.password, it.channel, it.name, it.iconId) }).toString()).apply()
    }

    /** Replaces the bookmark at [index] (keeping its server name and icon), or adds [bookmark] when there is none. */
    fun save(index: Int, bookmark: Bookmark) = store(load().toMutableList().apply {
        // An index in range replaces only the connection fields, so the server name and icon id
        // survive; -1 or any other out-of-range index appends.
        if (index in indices) {
            this[index] = this[index].copy(address = bookmark.address, nickname = bookmark.nickname,
                password = bookmark.password, channel = bookmark.channel)
        } else add(bookmark)
    })

    fun updateServerInfo(address: String, name: String, iconId: Long) {
        // Every bookmark with the same address is updated, not just the first.
        store(load().map { if (it.address == address) it.copy(name = name, iconId = iconId) else it })
    }
}

/** Chat history per server address. */
class MessageStore(context: Context) {
    private val prefs = context.getSharedPreferences("messages", Context.MODE_PRIVATE)

    /**
     * A null client id is stored as -1, and the attachment becomes its own nested array at
     * position 6, after the timestamp.
     */
    private fun toJson(m: ChatMessage) = listOf(m.sender, m.message, m.isMe, m.isPrivate, m.privateClientId ?: -1, m.timestamp,
        m.attachment?.run { listOf(fileName, fileSize, filePath, isImage, channelId, dir) })

    private fun fromJson(a: JSONArray) = List(a.length()) { i ->
        a.getJSONArray(i).run {
            // Reading maps -1 back to null and takes the timestamp from position 5, while
            // optJSONArray gives null when no attachment array was stored.
            ChatMessage(getString(0), getString(1), getBoolean(2), getBoolean(3), getInt(4).takeIf { it >= 0 },
                optJSONArray(6)?.run { FileAttachment(getString(0), getLong(1), getString(2), getBoolean(3), getLong(4), getString(5)) },
                getLong(5))
        }
    }

    fun save(address: String, channel: List<ChatMessage>, private: Map<Int, List<ChatMessage>>) {
        // Stored as [channel messages, {client id as text: messages}] under the server address.
        val json = JSONArray(listOf(channel.map(::toJson), JSONObject(private.entries.associate { (k, v) -> k.toString() to v.map(::toJson) })))
        prefs.edit().putString(address, json.toString()).apply()
    }

    fun load(address: String): Pair<List<ChatMessage>, Map<Int, List<ChatMessage>>> {
        // An address with nothing stored yields empty history.
        val a = JSONArray(prefs.getString(address, null) ?: return emptyList<ChatMessage>() to emptyMap())
        val private = a.getJSONObject(1)
        // Object keys are turned back into Int client ids.
        return fromJson(a.getJSONArray(0)) to private.keys().asSequence().associate { it.toInt() to fromJson(private.getJSONArray(it)) }
    }
}

/** Server and channel icons by icon id, kept on disk for the bookmark list. */
class IconCache(context: Context) {
    /**
     * The icon directory is created when the cache is built.
     */
    private val dir = File(context.filesDir, "icons").apply { mkdirs() }
    private val memory = ConcurrentHashMap<Long, ImageBitmap>()

    /**
     * Checks memory first, then the file named by the id; a decoded icon is kept in memory, while
     * a missing file or a null decode gives null.
     */
    fun get(iconId: Long) = memory[iconId] ?: File(dir, "$iconId").takeIf { it.exists() }?.readBytes()?.let(::decodeImage)?.also { memory[iconId] = it }

    suspend fun loadIcon(iconId: Long, client: TsConnection) =
        get(iconId) ?: client.downloadFile(0, "/icon_$iconId")?.let { File(dir, "$iconId").writeBytes(it); get(iconId) }
}
