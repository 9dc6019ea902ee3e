/*
 * Covers the connection screen against a server that requires the password pw: failed connects,
 * browsing channels before login, and bookmarks.
 */
package dev.calmerio

import androidx.compose.ui.test.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.io.File

class ConnectionScreenTest : AppTest() {
    override val serverPassword = "pw"

    @Test fun failedConnectShowsToastAndStays() {
        // The first message is the StandInServer's login error for the wrong password; the second
        // comes with an empty address.
        for ((addr, error) in listOf(address to "invalid server password", "" to "no server address")) {
            prepareService()
            fillSheet(addr, "Alice", password = "wrong")
            rule.onNodeWithText("Connect").performClick()
            deliverStart()
            waitFor { ShadowToast.getTextOfLatestToast() == "Connection failed: $error" }
            rule.onNodeWithText("Manual connection").performClick()
            // After a failure the sheet can be reopened, and Connect is enabled again.
            rule.onNodeWithText("Connect").assertIsEnabled()
        }
    }

    @Test fun browsePicksChannel() {
        val bob = other("Bob")
        prepareService()
        fillSheet(address, "Alice", password = "pw")
        // The StandInServer answers the channels request before login, giving each channel's full
        // path.
        rule.onNodeWithText("Browse").performClick()
        waitFor(hasText("Lobby/Music"))
        rule.onNodeWithText("Lobby/Music").performClick()
        rule.onNodeWithText("Connect").performClick()
        deliverStart()
        // Lobby/Music is channel 2 on the StandInServer.
        waitFor { bob.users.value.any { it.nickname == "Alice" && it.channelId == 2L } }
    }

    @Test fun bookmarks() {
        fillSheet(address, "Alice", password = "pw")
        rule.onNodeWithText("Add bookmark").performClick()
        // The bookmark must still be listed after the activity is recreated.
        rule.activityRule.scenario.recreate()
        waitFor(hasText(address))
        prepareService()
        rule.onAllNodesWithText(address)[0].performClick()
        deliverStart()
        // The server announces icon 200 and holds its image at 0:/icon_200; the app stores it
        // under this name.
        waitFor { File(app.filesDir, "icons/200").exists() }
        disconnect()
        click("Edit Stand-in Server")
        rule.onNodeWithContentDescription("Stand-in Server icon").assertExists()
        rule.onNodeWithText("Edit bookmark").assertExists()
        rule.onNodeWithText("Server Address").performTextReplacement("$address:1")
        rule.onNodeWithText("Save").performClick()
        waitFor(hasText("$address:1"))
        // Saving replaced the bookmark instead of adding a second one.
        assertEquals(1, rule.onAllNodesWithText("Stand-in Server").fetchSemanticsNodes().size)
    }
}
