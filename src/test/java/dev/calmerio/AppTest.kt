/*
 * Base for the app's Robolectric UI tests. Each test gets a fresh MainActivity from the compose
 * rule, a StandInServer on a free loopback port, and shadowed microphone, speaker, permissions and
 * overlay rights. Peer users join the server through other(). The app then joins through
 * connect(). Robolectric only records service starts and binds, so connect() builds the service
 * before the Connect click and hands it the recorded start intent afterwards. Everything a test
 * starts is kept in lists that stop() tears down.
 */
package dev.calmerio

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.*
import android.net.Uri
import android.os.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.calmerio.service.TsConnectionService
import dev.calmerio.ui.MainActivity
import dev.tslib.*
import kotlinx.coroutines.*
import org.junit.*
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.*
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

/** Starts the stand-in server and does the host's part: services, permissions, overlays. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    /** Android has one Application a process; Robolectric one a test: what keeps the first is reset. */
    @get:Rule(order = 0) val oneApplication = object : TestWatcher() {
        // Order 0 runs this before the compose rule launches the activity, so the activity finds
        // these static caches empty.
        override fun starting(description: Description) {
            // The factory's shared instance keeps the Application it was made with; nulling the
            // static field makes the next lookup build one for this test's Application.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run {
                isAccessible = true
                set(null, null)
            }
            // FileProvider keeps its path lookups per authority in this static map; emptying it
            // lets them be rebuilt from the current Application's folders.
            FileProvider::class.java.getDeclaredField("sCache").run {
                isAccessible = true
                (get(null) as HashMap<*, *>).clear()
            }
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    open val serverPassword = ""
    /**
     * Lazy, so an override of serverPassword is read after the subclass has set it; the base
     * constructor would still see it unset. Port 0 lets the system pick a free port, which port
     * then reports.
     */
    val server by lazy { StandInServer(0, serverPassword) }
    val app: Application get() = rule.activity.application
    val address get() = "localhost:${server.port}"
    /**
     * Set by prepareService; reading it earlier throws.
     */
    lateinit var service: TsConnectionService
    /**
     * Filled by other() and prepareService, and cleared away in stop().
     */
    private val others = mutableListOf<TsConnection>()
    private val services = mutableListOf<ServiceController<TsConnectionService>>()
    /**
     * Total bytes the app has written to any AudioTrack, counted by the listener set in host().
     */
    val played = AtomicInteger()

    /** Another user, driven through the protocol library. */
    class Peer : TsConnection() {
        // Thread-safe, because the collector in other() appends from an IO thread while the test
        // thread reads.
        val texts = CopyOnWriteArrayList<String>()
        val frames = AtomicInteger()
        /** Whether a received `ts3file://` link names the file [name]. */
        fun gotLink(name: String) = texts.any { dev.calmerio.viewmodel.migrateMessage(dev.calmerio.viewmodel.ChatMessage("", it, false)).attachment?.fileName == name }
    }

    /**
     * Runs after the rules, so the activity, and with it app, already exists here.
     */
    @Before fun host() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        // As on a device, the public folders (Download) lie in the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        // The microphone delivers a 20 ms frame per read, as a device does; what is played is counted.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Reports the whole request as read without touching the buffer, pausing 20 ms each
            // time.
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean) = size.also { Thread.sleep(20) }
        })
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
        // Touches the lazy server so it is listening before any Peer or the app connects.
        server.port
    }

    @After fun stop() {
        // The server's close also closes every client socket it still holds.
        services.forEach { it.destroy() }
        others.forEach { it.close() }
        server.close()
    }

    /** Waits, letting the main thread's time pass and run what is posted to it meanwhile. */
    fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) {
        // The main looper is paused under Robolectric, so each poll moves its clock 20 ms; delayed
        // posts run only this way. The wait fails after 10 s.
        advance(20)
        condition()
    }

    /**
     * fetchSemanticsNodes returns an empty list instead of failing, so this polls until at least
     * one node matches.
     */
    fun waitFor(matcher: SemanticsMatcher) = waitFor { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun other(nickname: String, channel: String = "") = Peer().also { peer ->
        peer.onVoice = { _, _ -> peer.frames.incrementAndGet() }
        CoroutineScope(Dispatchers.IO).launch { peer.events.collect { peer.texts += it.message } }
        // Blocks until the server answers. An empty channel matches no channel path or name on the
        // StandInServer, so the Peer starts in Lobby (id 1).
        runBlocking { peer.login("localhost", server.port, nickname, serverPassword, channel) }
        others += peer
    }

    /**
     * Tests compare these root coordinates to check the vertical order of rows.
     */
    fun top(text: String) = rule.onNodeWithText(text).getUnclippedBoundsInRoot().top

    fun click(description: String) {
        // The control may appear only after asynchronous work, so it is awaited before the click.
        waitFor(hasContentDescription(description))
        rule.onNodeWithContentDescription(description).performClick()
    }

    fun disconnect() {
        click("Disconnect")
        waitFor(hasText("Manual connection"))
    }

    /** Answers the file picker the app opened. */
    fun pick(name: String, data: ByteArray) {
        val activity = shadowOf(rule.activity)
        val file = File(app.cacheDir, name).apply { writeBytes(data) }
        // Answers the latest activity started for a result, so the app must have opened its picker
        // first.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    fun png(rgb: Int) = ByteArrayOutputStream().also {
        // Only pixel (0,0) takes rgb and the rest stay black, so different colours give different
        // bytes.
        ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, rgb) }, "png", it)
    }.toByteArray()

    /** A fresh service for the app's next start and bind, as Android would create it. */
    fun prepareService() {
        service = Robolectric.buildService(TsConnectionService::class.java).create().also { services += it }.get()
        // The app's bindService to this component then receives the new service's binder. This
        // must run before the app binds, that is, before Connect is clicked.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TsConnectionService::class.java), service.onBind(null))
    }

    /** Delivers the start intent the app sent to the service (bindService is recorded there too). */
    fun deliverStart() {
        // Lets the Connect click's work run, so its startService is recorded.
        rule.waitForIdle()
        // Takes recorded intents in order until one carries an address extra; if none does,
        // first() throws.
        service.onStartCommand(generateSequence { shadowOf(app).nextStartedService }.first { it.hasExtra("address") }, 0, 1)
    }

    fun fillSheet(address: String, nickname: String, channel: String = "", password: String = "") {
        // Opens the sheet only when no Connect button shows, so a sheet that is already open is
        // reused.
        if (rule.onAllNodesWithText("Connect").fetchSemanticsNodes().isEmpty()) rule.onNodeWithText("Manual connection").performClick()
        rule.onNodeWithText("Server Address").performTextReplacement(address)
        rule.onNodeWithText("Nickname").performTextReplacement(nickname)
        rule.onNodeWithText("Server Password").performTextReplacement(password)
        rule.onNodeWithText("Channel").performTextReplacement(channel)
    }

    /** Connects from the manual connection sheet and waits for the server screen. */
    fun connect(nickname: String = "Alice", channel: String = "", password: String = serverPassword, at: String = address) {
        prepareService()
        fillSheet(at, nickname, channel, password)
        rule.onNodeWithText("Connect").performClick()
        deliverStart()
        // Lobby is the first channel the server sends, so its row shows once login has succeeded.
        waitFor(hasText("Lobby"))
    }
}
