// Stand-in for the TS protocol library's client: a line protocol over TCP to StandInServer. Each line is
// space-separated URL-encoded fields; requests ("req n cmd ...") are answered by "ans n ok|err ...".
package dev.tslib

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

internal fun line(f: List<Any?>) = f.joinToString(" ") { URLEncoder.encode(it.toString(), "UTF-8") } + "\n"
internal fun fields(l: String) = l.split(' ').map { URLDecoder.decode(it, "UTF-8") }
internal fun b64(d: ByteArray): String = Base64.getEncoder().encodeToString(d)
internal fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)

open class TsConnection {
    val channels = MutableStateFlow<List<Channel>>(emptyList())
    val users = MutableStateFlow<List<User>>(emptyList())
    val serverInfo = MutableStateFlow<ServerInfo?>(null)
    val events = MutableSharedFlow<Event>(extraBufferCapacity = 256)
    val commandErrors = MutableSharedFlow<String>(extraBufferCapacity = 16)
    @Volatile var clientId: Int? = null
    @Volatile var onVoice: (Int, ByteArray) -> Unit = { _, _ -> }
    private var socket: Socket? = null
    private val writer = Executors.newSingleThreadExecutor()
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<List<String>?>>()
    private val seq = AtomicInteger()
    private var lastError = ""

    suspend fun login(host: String, port: Int, nickname: String, password: String, channel: String) {
        val s = Socket(host, port)
        socket = s
        thread(isDaemon = true) {
            runCatching { s.getInputStream().bufferedReader().forEachLine { handle(fields(it)) } }
            pending.values.forEach { it.complete(null) }
            onClosed()
        }
        clientId = (request("login", nickname, password, channel) ?: throw java.io.IOException(lastError))[0].toInt()
    }

    protected open fun onClosed() {}

    fun close() {
        runCatching { socket?.close() }
        writer.shutdown()
    }

    private fun send(vararg f: Any?) {
        val l = line(f.toList())
        runCatching { writer.execute { runCatching { socket!!.getOutputStream().apply { write(l.toByteArray()); flush() } } } }
    }

    /** Sends a request and waits for its answer: the answer's fields, or null when the server refused it. */
    suspend fun request(vararg f: Any?): List<String>? {
        val n = seq.incrementAndGet()
        val d = CompletableDeferred<List<String>?>()
        pending[n] = d
        send("req", n, *f)
        return d.await()
    }

    private fun handle(f: List<String>) {
        when (f[0]) {
            "ans" -> pending.remove(f[1].toInt())?.complete(if (f[2] == "ok") f.drop(3) else null.also { lastError = f[3] })
            "err" -> commandErrors.tryEmit(f[1])
            "server" -> serverInfo.value = ServerInfo(f[1], f[2].toLong())
            "chan" -> channels.update { it + Channel(f[1].toLong(), f[2].toLong(), f[3], f[4].toLong()) }
            "client" -> {
                val u = User(f[1].toInt(), f[2], nickname = f[3], channelId = f[4].toLong(), isInputMuted = f[5] == "1",
                    isOutputMuted = f[6] == "1", avatarId = f[7])
                users.update { l -> if (l.any { it.id == u.id }) l.map { if (it.id == u.id) u else it } else l + u }
            }
            "left" -> users.update { l -> l.filter { it.id != f[1].toInt() } }
            "text" -> events.tryEmit(Event(f[1].toInt(), f[2].toInt(), f[3], f[4]))
            "voice" -> onVoice(f[1].toInt(), unb64(f[2]))
        }
    }

    fun moveToChannel(channelId: Long) = send("move", channelId)
    fun sendChannelMessage(text: String) = send("text", 2, 0, text)
    fun sendPrivateMessage(clientId: Int, text: String) = send("text", 1, clientId, text)
    fun sendVoice(data: ByteArray) = send("voice", b64(data))
    fun setWhisperTargets(ids: List<Int>) = send("whisper", ids.joinToString(","))
    fun setFlags(inputMuted: Boolean, outputMuted: Boolean) = send("flags", if (inputMuted) 1 else 0, if (outputMuted) 1 else 0)

    /** Asks for the channel's permission overview and stores it as the channel's permission hints. */
    suspend fun queryChannelPermissions(channelId: Long) {
        val hints = request("perm", channelId)?.get(0)?.toLong() ?: return
        channels.update { l -> l.map { if (it.id == channelId) it.copy(permissionHints = hints) else it } }
    }

    suspend fun listFiles(channelId: Long, path: String) =
        request("ls", channelId, path)?.chunked(3)?.map { FileEntry(it[0], it[1].toLong(), it[2] == "1") }
    suspend fun uploadFile(channelId: Long, path: String, data: ByteArray, overwrite: Boolean) =
        request("put", channelId, path, if (overwrite) 1 else 0, b64(data)) != null
    suspend fun downloadFile(channelId: Long, path: String) = request("get", channelId, path)?.let { unb64(it[0]) }
    suspend fun deleteFile(channelId: Long, path: String) = request("rm", channelId, path) != null
    suspend fun renameFile(channelId: Long, from: String, to: String) = request("mv", channelId, from, to) != null
    suspend fun createDirectory(channelId: Long, path: String) = request("mkdir", channelId, path) != null

    companion object {
        /** The server's channel paths ("Lobby/Music"), asked for without logging in. Blocking. */
        fun browse(host: String, port: Int): List<String> = Socket(host, port).use { s ->
            s.getOutputStream().write(line(listOf("req", 0, "channels")).toByteArray())
            fields(s.getInputStream().bufferedReader().readLine()).drop(3)
        }
    }
}
