/*
 * Checks voice in both directions. Alice's microphone frames reach Bob, under mute and push to
 * talk, and Bob's voice is played by the app, under per-user and output mutes. Playback is
 * measured through played from AppTest.
 */
package dev.calmerio

import android.content.Intent
import androidx.compose.ui.test.*
import dev.calmerio.service.TsConnectionService
import org.junit.*
import org.junit.Assert.assertEquals
import kotlin.concurrent.thread

class VoiceTest : AppTest() {
    private var talking = true

    @After fun quiet() {
        // Ends the talk threads this test started.
        talking = false
    }

    /**
     * Sends one 640-byte frame every 20 ms until talking is cleared.
     */
    private fun talk(peer: Peer) = thread {
        while (talking) {
            peer.sendVoice(ByteArray(640))
            Thread.sleep(20)
        }
    }

    /** The counter stops: nothing more arrives once what was under way is in. */
    private fun assertStops(count: () -> Int) {
        // 150 ms lets frames already under way arrive; the next 300 ms must add none.
        Thread.sleep(150)
        val before = count()
        Thread.sleep(300)
        assertEquals(before, count())
    }

    @Test fun pushToTalk() {
        val bob = other("Bob")
        connect()
        // Alice sends voice without any action, fed by the shadowed microphone.
        waitFor { bob.frames.get() > 0 }
        waitFor(hasContentDescription("Alice talking"))
        click("Mute microphone")
        waitFor(hasContentDescription("Alice silent"))
        assertStops { bob.frames.get() }
        val sent = bob.frames.get()
        rule.onNodeWithText("Push to talk").performTouchInput { down(center) }
        waitFor(hasContentDescription("Alice talking"))
        waitFor { bob.frames.get() > sent }
        // While held, the button reads Talking, so the release targets that label.
        rule.onNodeWithText("Talking").performTouchInput { up() }
        waitFor(hasContentDescription("Alice silent"))
    }

    @Test fun remoteTalkerAndLocalMute() {
        val bob = other("Bob")
        connect()
        talk(bob)
        waitFor(hasContentDescription("Bob talking"))
        waitFor { played.get() > 0 }
        click("Mute Bob")
        waitFor(hasContentDescription("Bob muted"))
        assertStops { played.get() }
        val heard = played.get()
        click("Unmute Bob")
        waitFor { played.get() > heard }
    }

    @Test fun outputMute() {
        val bob = other("Bob")
        connect()
        talk(bob)
        waitFor { played.get() > 0 }
        click("Mute output")
        waitFor(hasContentDescription("Unmute output"))
        // The server rebroadcasts Alice's mute flags, so Bob sees her output mute.
        waitFor { bob.users.value.any { it.nickname == "Alice" && it.isOutputMuted } }
        assertStops { played.get() }
        // The same action the notification uses, sent straight to the service.
        service.onStartCommand(Intent(app, TsConnectionService::class.java).setAction(TsConnectionService.ACTION_TOGGLE_OUTPUT), 0, 2)
        waitFor(hasContentDescription("Mute output"))
        waitFor { bob.users.value.any { it.nickname == "Alice" && !it.isOutputMuted } }
    }
}
