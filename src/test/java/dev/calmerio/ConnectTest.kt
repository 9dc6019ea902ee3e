/*
 * Joining by the path Lobby/Music places Alice in Music, clicking Archive moves her there, and
 * parent channels stay above their children.
 */
package dev.calmerio

import androidx.compose.ui.test.*
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectTest : AppTest() {
    /**
     * Alice's row lies between this channel's row and the next one's, that is, within this
     * channel.
     */
    private fun assertIn(channel: String, next: String) = waitFor { top("Alice") > top(channel) && top("Alice") < top(next) }

    @Test fun connectShowsTreeAndSwitchesChannel() {
        connect(channel = "Lobby/Music")
        waitFor(hasText("Alice"))
        assertIn("Music", "Archive")
        rule.onNodeWithText("Archive").performClick()
        assertIn("Archive", "Locked")
        assertTrue(rule.onNodeWithText("Lobby").getUnclippedBoundsInRoot().top < top("Music"))
    }
}
