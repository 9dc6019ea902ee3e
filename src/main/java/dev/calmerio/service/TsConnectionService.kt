/*
 * Keeps a voice connection alive in a foreground service and draws a floating Compose overlay
 * while the activity is not visible. onStartCommand goes to the foreground and connects on the IO
 * dispatcher. On success it starts the audio bridge and launches collectors in serviceScope, on
 * the main thread, that refresh the notification, track the current speaker and show or hide the
 * overlay from appVisible. Screens reach this instance through withTsService, which stays bound
 * for one block. AvatarCache and speakerAvatarEffect load avatars from the server's files for the
 * overlay rows.
 */
package dev.calmerio.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.os.Binder
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import dev.calmerio.bridge.AudioBridge
import dev.calmerio.bridge.TsClient
import dev.calmerio.han.R
import dev.tslib.TsConnection
import dev.tslib.User
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/**
 * Null when BitmapFactory cannot decode the bytes, so callers store nothing for such data.
 */
internal fun decodeImage(data: ByteArray) = BitmapFactory.decodeByteArray(data, 0, data.size)?.asImageBitmap()

class AvatarCache {
    private val memory = ConcurrentHashMap<String, ImageBitmap>()
    fun clearMemoryCache(vararg uids: String) = uids.forEach { memory.remove(it) }
    fun getAvatar(uid: String) = memory[uid]
    suspend fun loadAvatar(uid: String, client: TsConnection) {
        // Only a uid missing from memory triggers a download of /avatar_<uid>. A failed download
        // or an image that cannot be decoded stores nothing, so the next call tries again;
        // clearMemoryCache forces a new download.
        if (!memory.containsKey(uid)) client.downloadFile(0, "/avatar_$uid")?.let(::decodeImage)?.let { memory[uid] = it }
    }
}

/** Shows the row's avatar, and the one the service loads while this user is the active speaker. */
internal suspend fun speakerAvatarEffect(user: User, service: TsConnectionService, avatarState: MutableState<ImageBitmap?>) {
    // With an empty uid nothing is loaded or observed, so the row keeps the person icon.
    if (user.uid.isEmpty()) return
    // The load and the cache read both run on IO; the result is null when nothing could be stored.
    avatarState.value = withContext(Dispatchers.IO) {
        service.avatarCache.loadAvatar(user.uid, service.tsClient)
        service.avatarCache.getAvatar(user.uid)
    }
    // takeIf yields null unless this user is the active speaker, and filterNotNull drops those
    // nulls. A row therefore keeps the last avatar when the user stops being the speaker. collect
    // runs until the effect is cancelled.
    snapshotFlow { service.overlayActiveSpeakerAvatar.takeIf { service.overlayActiveSpeakerId == user.id } }
        .filterNotNull().collect { avatarState.value = it }
}

/** Binds to the service for as long as [block] runs. */
suspend fun <T> Context.withTsService(block: suspend (TsConnectionService) -> T): T {
    // BIND_AUTO_CREATE creates the service if it is not running. block waits until
    // onServiceConnected delivers the instance, and finally unbinds even if block throws or the
    // caller is cancelled.
    val bound = CompletableDeferred<TsConnectionService>()
    val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The cast holds because onBind always returns a LocalBinder.
            bound.complete((binder as TsConnectionService.LocalBinder).service)
        }
        override fun onServiceDisconnected(name: ComponentName?) {}
    }
    bindService(Intent(this, TsConnectionService::class.java), connection, Context.BIND_AUTO_CREATE)
    try {
        return block(bound.await())
    } finally {
        unbindService(connection)
    }
}

/** Holds the connection while the app runs or sits in the background, with its notification and overlay. */
class TsConnectionService : Service(), LifecycleOwner, SavedStateRegistryOwner {
    /**
     * The service acts as lifecycle owner and saved-state owner so the overlay's ComposeView,
     * which looks both up on its view tree, can compose outside an activity.
     */
    private val registry = LifecycleRegistry(this)
    private val savedState = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry get() = savedState.savedStateRegistry
    val tsClient = TsClient()
    val audioBridge = AudioBridge(tsClient)
    val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val avatarCache = AvatarCache()
    var pendingSpeakerId: Int? = null
    var pendingLocalSpeaking = false
    /**
     * This field and the overlayActiveSpeaker fields below are Compose state, so the overlay card
     * and its rows recompose when they change.
     */
    var delayedLocalSpeaking by mutableStateOf(false)
    var overlayActiveSpeakerId by mutableStateOf<Int?>(null)
    var overlayActiveSpeakerName by mutableStateOf<String?>(null)
    var overlayActiveSpeakerAvatar by mutableStateOf<ImageBitmap?>(null)
    /**
     * Non-null exactly while the overlay window is attached; only showOverlay and removeOverlay
     * change it.
     */
    var overlay: ComposeView? = null
        private set
    private val windowManager get() = getSystemService(WindowManager::class.java)!!
    private val notifications get() = getSystemService(NotificationManager::class.java)!!

    class LocalBinder(val service: TsConnectionService) : Binder()

    override fun onBind(intent: Intent?): IBinder = LocalBinder(this)

    override fun onCreate() {
        super.onCreate()
        savedState.performAttach()
        /**
         * The controller is attached and restored with no saved state while the lifecycle is still
         * INITIALIZED, before the lifecycle moves straight to RESUMED.
         */
        savedState.performRestore(null)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        notifications.createNotificationChannel(NotificationChannel("voice", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's mute action arrives here. It only flips output mute and skips the
        // foreground start and the connect.
        if (intent?.action == ACTION_TOGGLE_OUTPUT) {
            audioBridge.setOutputMuted(!audioBridge.isOutputMuted().value)
            return START_NOT_STICKY
        }
        // The service goes to the foreground before connecting. Until the mute collector below
        // replaces it, the notification shows the unmuted label.
        startForeground(1, notification(false))
        serviceScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // Missing extras become empty strings; an empty address fails address parsing
                    // and takes the failure path below.
                    tsClient.connect(intent?.getStringExtra("address").orEmpty(), intent?.getStringExtra("nickname").orEmpty(),
                        intent?.getStringExtra("password").orEmpty(), intent?.getStringExtra("channel").orEmpty())
                }
            } catch (e: Exception) {
                showConnectFailure(e)
                stopServiceAfterDisconnect()
                return@launch
            }
            // Audio and the collectors start only after a successful connect, and all of them end
            // when serviceScope is cancelled.
            audioBridge.start(serviceScope)
            launch {
                // A StateFlow emits its current value first, so the notification is rebuilt at
                // once and again on every mute change, under the foreground id 1.
                audioBridge.isOutputMuted().collect {
                    notifications.notify(1, notification(it))
                }
            }
            launch {
                // Local voice takes precedence: while the mic is sending, the speaker is the own
                // clientId. Otherwise it is the first id in talking, or null when nobody talks.
                combine(audioBridge.talking, audioBridge.isLocalVoiceActive()) { remote, local ->
                    if (local) tsClient.clientId else remote.firstOrNull()
                }.distinctUntilChanged().collect { id ->
                    pendingSpeakerId = id
                    // Because of distinctUntilChanged, a delayed update is launched only when the
                    // speaker changes; each change launches a new child and leaves earlier ones
                    // running.
                    launch { if (id != null) updateSpeakerDelayed(id) else clearSpeakerAfterDelay() }
                }
            }
            launch {
                audioBridge.isLocalVoiceActive().collect {
                    pendingLocalSpeaking = it
                    launch { updateLocalSpeakingDelayed(it) }
                }
            }
            // This collect never completes. Going to the background shows the overlay, and coming
            // back removes it.
            appVisible.collect { if (it) removeOverlay() else showOverlay() }
        }
        return START_NOT_STICKY
    }

    private fun notification(outputMuted: Boolean): Notification {
        // The intent and request code are the same each time, so every rebuild reuses one
        // PendingIntent for the toggle.
        val toggle = PendingIntent.getService(this, 0,
            Intent(this, TsConnectionService::class.java).setAction(ACTION_TOGGLE_OUTPUT), PendingIntent.FLAG_IMMUTABLE)
        @Suppress("DEPRECATION")
        return Notification.Builder(this, "voice").setSmallIcon(R.drawable.ic_notification).setOngoing(true)
            .setContentTitle(tsClient.serverAddress ?: getString(R.string.app_name))
            .addAction(0, getString(if (outputMuted) R.string.notif_unmute else R.string.notif_mute), toggle).build()
    }

    /**
     * Null when no user has that id, and also when id is null.
     */
    fun findUserNickname(id: Int?) = tsClient.users.value.find { it.id == id }?.nickname

    /**
     * The steps run on the main thread in order: audio stops, the connection closes on IO, and
     * only then are the overlay and the service removed.
     */
    fun disconnect() = serviceScope.launch {
        audioBridge.stop()
        withContext(Dispatchers.IO) { tsClient.disconnect() }
        removeOverlay()
        stopServiceAfterDisconnect()
    }

    private fun showOverlay() {
        // Does nothing when the overlay is already shown, the client is not connected, or overlay
        // permission is missing.
        if (overlay != null || tsClient.state.value != 2 || !Settings.canDrawOverlays(this)) return
        val params = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT).apply { gravity = Gravity.TOP or Gravity.START }
        overlay = ComposeView(this).apply {
            setViewTreeLifecycleOwner(this@TsConnectionService)
            setViewTreeSavedStateRegistryOwner(this@TsConnectionService)
            setContent {
                OverlayCard { dx, dy ->
                    params.x += dx.toInt()
                    params.y += dy.toInt()
                    windowManager.updateViewLayout(this, params)
                }
            }
        }
        windowManager.addView(overlay, params)
    }

    private fun removeOverlay() {
        overlay?.let { windowManager.removeView(it) }
        overlay = null
    }

    @Composable
    private fun OverlayCard(onDrag: (Float, Float) -> Unit) {
        var expanded by remember { mutableStateOf(true) }
        val users by tsClient.users.collectAsState()
        val channels by tsClient.channels.collectAsState()
        val state by tsClient.state.collectAsState()
        val micMuted by audioBridge.micMuted.collectAsState()
        val outputMuted by audioBridge.isOutputMuted().collectAsState()
        val myId = tsClient.clientId
        // Only users in the local user's channel are listed; myChannel is null while the local
        // user is missing from the list.
        val myChannel = users.find { it.id == myId }?.channelId
        // Expanded, the card is fixed at 240 by 320 dp; collapsed, it wraps the expand button.
        Column(Modifier.background(Color(0xE0212121), RoundedCornerShape(12.dp)).then(if (expanded) Modifier.size(240.dp, 320.dp) else Modifier)) {
            if (expanded) {
                FloatingOverlayColumnContent(onDrag, Color(0x33FFFFFF), users.filter { it.channelId == myChannel }, myId,
                    delayedLocalSpeaking, this@TsConnectionService, overlayActiveSpeakerName, state == 2,
                    channels.find { it.id == myChannel }?.name, { expanded = false }, { audioBridge.setMicMuted(!micMuted) },
                    micMuted, { audioBridge.setOutputMuted(!outputMuted) }, outputMuted, ::removeOverlay)
            } else {
                IconButton({ expanded = true }) { Icon(Icons.Default.KeyboardArrowDown, "Expand", tint = Color.White) }
            }
        }
    }

    override fun onDestroy() {
        // The lifecycle is moved to DESTROYED only after the overlay, coroutines, audio and
        // connection are shut down.
        removeOverlay()
        serviceScope.cancel()
        audioBridge.stop()
        tsClient.close()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    companion object {
        const val ACTION_TOGGLE_OUTPUT = "dev.calmerio.TOGGLE_OUTPUT"
        /** Set by the activity: the overlay shows while the app is in the background. */
        val appVisible = MutableStateFlow(true)
    }
}
