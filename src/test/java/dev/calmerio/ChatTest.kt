/*
 * Exercises channel, private and whisper chat and saved history against Peers on the
 * StandInServer, with Alice as the app's user.
 */
package dev.calmerio

import androidx.compose.ui.test.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ChatTest : AppTest() {
    private fun send(text: String) {
        rule.onNodeWithText("Message").performTextReplacement(text)
        click("Send")
    }

    /**
     * Alice's client id as the Peer sees it; first() throws if her join has not reached that Peer
     * yet.
     */
    private fun aliceId(peer: Peer) = peer.users.value.first { it.nickname == "Alice" }.id

    @Test fun channelChat() {
        val bob = other("Bob")
        connect()
        bob.sendChannelMessage("hi")
        // A count of 1 for Bob's message shows before the chat is opened.
        waitFor(hasText("1"))
        click("Chat")
        waitFor(hasText("Bob: hi"))
        rule.onNodeWithText("Channel").assertExists()
        send("hello")
        waitFor { "hello" in bob.texts }
    }

    @Test fun privateChat() {
        val bob = other("Bob")
        val carol = other("Carol")
        connect()
        waitFor(hasText("Carol"))
        bob.sendPrivateMessage(aliceId(bob), "b1")
        waitFor(hasText("1"))
        // Makes Carol's message later than Bob's, so the order checks below cannot tie.
        Thread.sleep(20)
        carol.sendPrivateMessage(aliceId(carol), "c1")
        waitFor(hasText("2"))
        click("Chat")
        rule.onNodeWithText("Private (2)").performClick()
        // Conversations are listed newest first, and messages oldest first.
        assertTrue(top("Carol (1)") < top("Bob (1)") && top("Bob: b1") < top("Carol: c1"))
        rule.onNodeWithText("Bob (1)").performClick()
        rule.onNodeWithText("To Bob").assertExists()
        // Once Bob's conversation is opened, only Carol's message is still counted.
        rule.onNodeWithText("Private (1)").assertExists()
        send("psst")
        waitFor { "psst" in bob.texts }
        click("Close chat")
        rule.onNodeWithText("Carol").performClick()
        waitFor(hasText("To Carol"))
        rule.onNodeWithText("Carol: c1").assertExists()
    }

    @Test fun whisper() {
        val bob = other("Bob")
        val carol = other("Carol")
        connect()
        waitFor(hasText("Carol"))
        click("Whisper to Bob")
        click("Chat")
        waitFor(hasText("Whispering to Bob"))
        send("secret")
        waitFor { "secret" in bob.texts }
        click("Close chat")
        click("Whisper to Bob")
        click("Chat")
        send("open")
        waitFor { "open" in carol.texts }
        // Carol got only the second message, so the first went to Bob alone while whispering.
        assertEquals(listOf("open"), carol.texts)
        // The second Whisper to Bob click turned whispering off.
        assertTrue(rule.onAllNodesWithText("Whispering to Bob").fetchSemanticsNodes().isEmpty())
    }

    @Test fun historyPerAddress() {
        connect()
        click("Chat")
        send("saved")
        // History is stored in the messages preferences under the server address as key.
        waitFor { app.getSharedPreferences("messages", 0).contains(address) }
        disconnect()
        connect()
        click("Chat")
        waitFor(hasText("Me: saved"))
        disconnect()
        // A different address string means a different history key, so the saved line must not
        // show.
        connect(at = "$address:1")
        click("Chat")
        assertTrue(rule.onAllNodesWithText("Me: saved").fetchSemanticsNodes().isEmpty())
    }

    @Test fun refusedMoveShowsServerError() {
        connect()
        waitFor(hasText("Alice"))
        rule.onNodeWithText("Locked").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "channel is password protected" }
        // The StandInServer refuses Locked because it has a password, so Alice's row stays in
        // Lobby, above Music.
        assertTrue(top("Alice") < top("Music"))
    }
}
