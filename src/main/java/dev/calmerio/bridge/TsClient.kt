/*
 * Adds an observable connection state and host:port parsing to the protocol connection; connect
 * and browse share the parsing. connect moves the state from 1 to 2, or closes and sets 3 on any
 * failure.
 */
package dev.calmerio.bridge

import dev.tslib.FileEntry
import dev.tslib.TsConnection
import kotlinx.coroutines.flow.MutableStateFlow

typealias TsFileEntry = FileEntry

fun joinPath(dir: String, name: String) = dir.trimEnd('/') + "/" + name

/** `host[:port[:virtual_port]]` to host and port (9987 by default). */
private fun hostPort(address: String): Pair<String, Int> {
    val parts = address.trim().split(':')
    require(parts[0].isNotEmpty()) { "no server address" }
    // "srv:1234:5" gives ("srv", 1234) and "srv" gives ("srv", 9987); a third part is ignored, and
    // a non-numeric port throws.
    return parts[0] to (parts.getOrNull(1)?.toInt() ?: 9987)
}

/** The app's connection: the protocol client plus its state (0 disconnected, 1 connecting, 2 connected, 3 failed). */
class TsClient : TsConnection() {
    val state = MutableStateFlow(0)
    var serverAddress: String? = null

    /** Throws on failure, leaving state 3. */
    suspend fun connect(address: String, nickname: String, password: String, channel: String) {
        state.value = 1
        try {
            val (host, port) = hostPort(address)
            login(host, port, nickname, password, channel)
            serverAddress = address.trim()
            state.value = 2
        } catch (e: Exception) {
            close()
            state.value = 3
            throw e
        }
    }

    fun disconnect() {
        close()
        state.value = 0
    }

    override fun onClosed() {
        // Only a live connection falls back to 0, so a failed (3) or connecting (1) state is kept.
        if (state.value == 2) state.value = 0
    }

    companion object {
        fun browse(address: String) = hostPort(address).let { TsConnection.browse(it.first, it.second) }
    }
}
