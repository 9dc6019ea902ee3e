/*
 * Tests the connection service's notification and its floating overlay while MainActivity is in
 * the background, with Bob as the remote user. The tests reach into the service's state (overlay,
 * speaker, avatar cache, audio bridge) to confirm what the overlay buttons did.
 */
package dev.calmerio

import android.app.NotificationManager
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

class ServiceTest : AppTest() {
    /** The overlay's buttons carry no label: expand, microphone, output, close. */
    private val unlabelled = hasClickAction() and SemanticsMatcher("unlabelled") {
        // Matches clickable nodes with neither description nor text, which only the overlay's icon
        // buttons are.
        SemanticsProperties.ContentDescription !in it.config && SemanticsProperties.Text !in it.config
    }
    /**
     * Fetched afresh at each use, because the overlay's buttons change between steps.
     */
    private val buttons get() = rule.onAllNodes(unlabelled)

    @Test fun notificationAndDisconnect() {
        val bob = other("Bob")
        connect()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Read anew each time, because the notification changes with the output state.
        val action = { notifications.getNotification(1).actions[0] }
        assertEquals("Mute output", action().title)
        // A start from the pending intent would only be recorded, so its saved intent goes
        // straight to onStartCommand.
        service.onStartCommand(shadowOf(action().actionIntent).savedIntent, 0, 2)
        waitFor { action().title == "Unmute output" }
        disconnect()
        // The server tells the other clients when a client's socket closes.
        waitFor { bob.users.value.none { it.nickname == "Alice" } }
        assertTrue(shadowOf(service).isStoppedBySelf && notifications.allNotifications.isEmpty())
    }

    @Test fun overlayAvatarsAndIcons() {
        val bob = other("Bob")
        val uid = "uid${bob.clientId}"
        // Channel 0 is server-wide on the StandInServer. A file named avatar_ plus a client's uid
        // becomes that client's avatar, and a hash of it is sent to every client.
        runBlocking { bob.uploadFile(0, "/avatar_$uid", png(1), true) }
        connect()
        waitFor(hasContentDescription("Bob avatar"))
        rule.onNodeWithContentDescription("Lobby icon").assertExists()
        click("Mute microphone")
        val scenario = rule.activityRule.scenario
        // Stopping the activity makes the service show the overlay.
        scenario.moveToState(Lifecycle.State.CREATED)
        waitFor { service.overlay != null }
        // Lobby shows inside the overlay, the container that holds the unlabelled buttons.
        rule.onNode(hasText("Lobby") and hasAnyAncestor(hasAnyDescendant(unlabelled))).assertExists()
        var talking = true
        // About one 640-byte frame every 20 ms, relayed to Alice in the same channel.
        thread { while (talking) bob.sendVoice(ByteArray(640)).also { Thread.sleep(20) } }
        waitFor { service.overlayActiveSpeakerName == "Bob" && service.overlayActiveSpeakerAvatar != null }
        talking = false
        waitFor { service.overlayActiveSpeakerName == null }
        val avatar = service.avatarCache.getAvatar(uid)
        runBlocking { bob.uploadFile(0, "/avatar_$uid", png(2), true) }
        // A new upload changes the announced hash, and the cache must then hold a new bitmap
        // object.
        waitFor { service.avatarCache.getAvatar(uid).let { it != null && it !== avatar } }
        buttons[1].performClick()
        buttons[2].performClick()
        waitFor { service.audioBridge.micMuted.value && service.audioBridge.isOutputMuted().value }
        // Dragging the first button moves the overlay window to positive coordinates.
        buttons[0].performTouchInput { swipe(center, center + Offset(80f, 40f)) }
        val window = service.overlay!!.layoutParams as WindowManager.LayoutParams
        assertTrue(window.x > 0 && window.y > 0)
        buttons[0].performClick()
        click("Expand")
        buttons.assertCountEquals(4)
        // Resuming the activity hides the overlay, and stopping it again brings the overlay back.
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor { service.overlay == null }
        scenario.moveToState(Lifecycle.State.CREATED)
        waitFor { service.overlay != null }
        // The fourth button closes the overlay.
        buttons[3].performClick()
        waitFor { service.overlay == null }
    }
}
