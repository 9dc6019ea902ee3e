// Stand-in voice server (the real server can't be had here): TsConnection's line protocol on loopback, a small
// channel tree, text and voice relay, files per channel in memory, permission overview, avatars and icons.
// Run: StandInServerKt [port, default 9987] [server password].
package dev.tslib

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import javax.imageio.ImageIO
import kotlin.concurrent.thread

private const val ALL = 0xFFFL
private val DIR = ByteArray(0)
private val FILE_BITS = mapOf("ls" to 0x400L, "get" to 0x80L, "put" to 0x40L, "rm" to 0x100L, "mv" to 0x200L, "mkdir" to 0x800L)

class StandInServer(port: Int = 9987, private val password: String = "") : Closeable {
    private class Ch(val id: Long, val parent: Long, val name: String, val hints: Long, val icon: Long = 0, val pw: String = "")
    private class Cl(val sock: Socket, val id: Int) {
        var nick = ""; var cid = 1L; var inMuted = false; var outMuted = false; var avatar = ""; var whisper = listOf<Int>()
        val uid get() = "uid$id"
        fun send(vararg f: Any?) = runCatching { sock.getOutputStream().write(line(f.toList()).toByteArray()) }
    }

    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    private val chans = listOf(Ch(1, 0, "Lobby", ALL, icon = 100), Ch(2, 1, "Music", ALL), Ch(3, 0, "Archive", 0x31),
        Ch(4, 0, "Locked", ALL, pw = "secret"))
    private val clients = mutableListOf<Cl>()
    private val files = mutableMapOf("0:/icon_100" to png(0x2E7D32), "0:/icon_200" to png(0x1565C0))
    private var nextId = 1

    init {
        thread {
            while (true) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { serve(s) }
            }
        }
    }

    override fun close() {
        server.close()
        synchronized(this) { clients.forEach { it.sock.close() } }
    }

    private fun png(rgb: Int) = ByteArrayOutputStream().also { out ->
        val img = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 16) for (y in 0 until 16) img.setRGB(x, y, rgb)
        ImageIO.write(img, "png", out)
    }.toByteArray()

    private fun path(c: Ch): String = chans.find { it.id == c.parent }?.let { path(it) + "/" } .orEmpty() + c.name
    private fun Cl.info() = arrayOf("client", id, uid, nick, cid, if (inMuted) 1 else 0, if (outMuted) 1 else 0, avatar)
    private fun others(c: Cl) = clients.filter { it !== c }

    private fun serve(s: Socket) {
        val c = synchronized(this) { Cl(s, nextId++) }
        runCatching { s.getInputStream().bufferedReader().forEachLine { synchronized(this) { handle(c, fields(it)) } } }
        synchronized(this) { if (clients.remove(c)) clients.forEach { it.send("left", c.id) } }
        s.close()
    }

    private fun handle(c: Cl, f: List<String>) {
        if (f[0] == "req") {
            val r = runCatching { request(c, f[2], f.drop(3)) }
            c.send("ans", f[1], *r.fold({ arrayOf("ok", *it.toTypedArray()) }, { arrayOf("err", it.message) }))
            return
        }
        if (c !in clients) return
        when (f[0]) {
            "move" -> {
                val ch = chans.find { it.id == f[1].toLong() }
                when {
                    ch == null -> c.send("err", "invalid channel id")
                    ch.pw.isNotEmpty() -> c.send("err", "channel is password protected")
                    else -> {
                        c.cid = ch.id
                        clients.forEach { it.send(*c.info()) }
                    }
                }
            }
            "text" -> {
                val to = if (f[1] == "1") clients.filter { it.id == f[2].toInt() } else others(c).filter { it.cid == c.cid }
                to.forEach { it.send("text", f[1], c.id, c.nick, f[3]) }
            }
            "voice" -> (if (c.whisper.isEmpty()) others(c).filter { it.cid == c.cid } else clients.filter { it.id in c.whisper })
                .forEach { it.send("voice", c.id, f[1]) }
            "whisper" -> c.whisper = f[1].split(',').mapNotNull { it.toIntOrNull() }
            "flags" -> {
                c.inMuted = f[1] == "1"; c.outMuted = f[2] == "1"
                clients.forEach { it.send(*c.info()) }
            }
        }
    }

    private fun request(c: Cl, cmd: String, a: List<String>): List<Any?> {
        if (cmd == "channels") return chans.map { path(it) }
        if (cmd == "login") {
            require(a[1] == password) { "invalid server password" }
            c.nick = a[0]
            c.cid = (chans.find { path(it).equals(a[2], true) || it.name.equals(a[2], true) }?.takeIf { it.pw.isEmpty() } ?: chans[0]).id
            c.send("server", "Stand-in Server", 200)
            chans.forEach { c.send("chan", it.id, it.parent, it.name, it.icon) }
            clients.forEach { c.send(*it.info()) }
            clients += c
            clients.forEach { it.send(*c.info()) }
            return listOf(c.id)
        }
        check(c in clients) { "not logged in" }
        val cid = a[0].toLong()
        val hints = if (cid == 0L) ALL else chans.first { it.id == cid }.hints
        if (cmd == "perm") return listOf(hints)
        check(hints and FILE_BITS.getValue(cmd) != 0L) { "insufficient permissions" }
        val key = "$cid:${a[1]}"
        when (cmd) {
            "ls" -> {
                val pre = "$cid:" + a[1].trimEnd('/') + "/"
                return files.filterKeys { it.startsWith(pre) && '/' !in it.removePrefix(pre) }.flatMap { (k, v) ->
                    listOf(k.removePrefix(pre), v.size, if (v === DIR) 1 else 0)
                }
            }
            "get" -> return listOf(b64(files[key]?.takeIf { it !== DIR } ?: error("file not found")))
            "put" -> {
                check(a[2] == "1" || key !in files) { "file exists" }
                files[key] = unb64(a[3])
                if (key == "0:/avatar_${c.uid}") {
                    c.avatar = Integer.toHexString(files[key].contentHashCode())
                    clients.forEach { it.send(*c.info()) }
                }
            }
            "rm" -> check(files.keys.removeAll { it == key || it.startsWith("$key/") }) { "file not found" }
            "mv" -> {
                val moved = files.filterKeys { it == key || it.startsWith("$key/") }
                check(moved.isNotEmpty()) { "file not found" }
                moved.forEach { (k, v) -> files.remove(k); files["$cid:${a[2]}" + k.removePrefix(key)] = v }
            }
            "mkdir" -> files[key] = DIR
        }
        return emptyList()
    }
}

fun main(args: Array<String>) {
    val s = StandInServer(args.getOrNull(0)?.toInt() ?: 9987, args.getOrNull(1).orEmpty())
    println("Stand-in server listening on 127.0.0.1:${s.port}")
}
