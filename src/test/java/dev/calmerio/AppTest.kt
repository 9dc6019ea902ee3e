package dev.calmerio

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.calmerio.service.TsConnectionService
import dev.calmerio.ui.MainActivity
import dev.tslib.StandInServer
import dev.tslib.TsConnection
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

/** Starts the stand-in server and does the host's part: services, permissions, overlays. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    open val serverPassword = ""
    val server by lazy { StandInServer(0, serverPassword) }
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val address get() = "localhost:${server.port}"
    lateinit var service: TsConnectionService
    private val others = mutableListOf<TsConnection>()

    @Before fun host() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        server.port
    }

    @After fun stop() {
        others.forEach { it.close() }
        server.close()
    }

    fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000, condition)

    fun waitForText(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** A second user, driven through the protocol library. */
    fun other(nickname: String, channel: String = "") = TsConnection().also {
        runBlocking { it.login("localhost", server.port, nickname, serverPassword, channel) }
        others += it
    }

    /** A fresh service for the app's next start and bind, as Android would create it. */
    fun prepareService() {
        service = Robolectric.buildService(TsConnectionService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TsConnectionService::class.java), service.onBind(null))
    }

    /** Delivers the start intent the app sent to the service. */
    fun deliverStart() {
        rule.waitForIdle()
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
    }

    fun fillSheet(address: String, nickname: String, channel: String = "", password: String = "") {
        rule.onNodeWithText("Manual connection").performClick()
        rule.onNodeWithText("Server Address").performTextInput(address)
        rule.onNodeWithText("Nickname").performTextInput(nickname)
        if (password.isNotEmpty()) rule.onNodeWithText("Server Password").performTextInput(password)
        if (channel.isNotEmpty()) rule.onNodeWithText("Channel").performTextInput(channel)
    }

    /** Connects from the manual connection sheet and waits for the server screen. */
    fun connect(nickname: String = "Alice", channel: String = "", password: String = "") {
        prepareService()
        fillSheet(address, nickname, channel, password)
        rule.onNodeWithText("Connect").performClick()
        deliverStart()
        waitForText("Lobby")
    }
}
