/*
 * Checks chat attachments. Uploads from the chat reach the channel or a private partner as links,
 * a received link downloads and opens its file, and image previews follow two settings. Peers log
 * in before Alice, so all of them share Lobby.
 */
package dev.calmerio

import android.content.Intent
import androidx.compose.ui.test.*
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress

class AttachmentTest : AppTest() {
    /**
     * Builds the link a Peer posts for a file in channel 1's root; the name goes in unescaped.
     */
    private fun link(name: String, size: Int) =
        "ts3file://localhost?port=${server.port}&channel=1&path=/&filename=$name&isDir=0&size=$size&fileDateTime=0"

    @Test fun uploadFromChatToChannelAndPrivate() {
        val bob = other("Bob")
        val carol = other("Carol")
        connect()
        click("Chat")
        click("Attach file")
        // The space and the & check that the name survives the link's query string.
        pick("a &b.txt", "abc".toByteArray())
        waitFor { carol.gotLink("a &b.txt") }
        rule.onNodeWithText("a &b.txt (3 B)").assertExists()
        click("Close chat")
        rule.onNodeWithText("Bob").performClick()
        click("Attach file")
        pick("b.txt", "b".toByteArray())
        waitFor { bob.texts.any { "filename=b.txt" in it } }
        rule.onNodeWithText("b.txt (1 B)").assertExists()
        // Both uploads land in channel 1's root, so the private upload is stored there too.
        assertEquals(listOf("a &b.txt", "b.txt"), runBlocking { bob.listFiles(1, "/") }!!.map { it.name })
        // The link sent to Bob alone must not reach Carol.
        assertFalse(carol.gotLink("b.txt"))
    }

    @Test fun receivedLinkDownloadsAndOpens() {
        val bob = other("Bob")
        connect()
        runBlocking { bob.uploadFile(1, "/b.txt", "bee".toByteArray(), true) }
        bob.sendChannelMessage(link("b.txt", 3))
        click("Chat")
        waitFor(hasText("b.txt (3 B)"))
        click("Download b.txt")
        waitFor { ShadowToast.getTextOfLatestToast() == "Saved b.txt to Downloads" }
        val view = shadowOf(app).nextStartedActivity
        // After saving, the app opens the file with a view intent whose type follows the .txt
        // name.
        assertEquals(Intent.ACTION_VIEW to "text/plain", view.action to view.type)
    }

    @Test fun imagesAndThumbnailsFollowTheSettings() {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A length of 0 makes the HTTP server send a chunked body, so the PNG's size need not be
        // known in advance.
        http.createContext("/t.png") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(png(0xFF0000)) } }
        http.start()
        val url = "http://localhost:${http.address.port}/t.png"
        val bob = other("Bob")
        val pic = png(0x00FF00)
        runBlocking { bob.uploadFile(1, "/pic.png", pic, true) }
        for (on in listOf(true, false)) {
            // commit writes synchronously, so both settings are in place before connect.
            app.getSharedPreferences("settings", 0).edit().putBoolean("autoLoadImages", on).putBoolean("showLinkThumbnails", on).commit()
            connect()
            bob.sendChannelMessage(link("pic.png", pic.size))
            bob.sendChannelMessage("look $url")
            click("Chat")
            waitFor(hasText("Bob: look $url"))
            if (on) {
                waitFor(hasContentDescription("pic.png"))
                waitFor(hasContentDescription("Thumbnail of $url"))
            } else {
                // Real time for the network fetches, then looper time for the UI, before checking
                // that no preview appeared.
                Thread.sleep(500)
                advance(500)
                assertTrue(rule.onAllNodes(hasContentDescription("pic.png") or hasContentDescription("Thumbnail of $url")).fetchSemanticsNodes().isEmpty())
            }
            // Returns to the connection screen, so the next round's connect starts from the sheet.
            disconnect()
        }
        http.stop(0)
    }
}
