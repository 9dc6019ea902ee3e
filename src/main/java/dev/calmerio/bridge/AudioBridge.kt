/*
 * Streams voice both ways: a recording coroutine reads mic frames and passes them to the
 * connection's sendVoice, while the connection's onVoice callback sends incoming frames through
 * play to an AudioTrack. A ticker coroutine turns the per-user lastHeard ticks into the talking
 * set every 100 ms, and play adds a new speaker at once. start must run before voice is expected,
 * and stop cancels both coroutines, detaches the callback and releases the track.
 */
package dev.calmerio.bridge

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import dev.tslib.TsConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

private const val RATE = 16000
/**
 * Bytes per frame: 16000 / 50 = 320 samples in 20 ms, times 2 bytes per 16-bit sample = 640.
 */
private const val FRAME = RATE / 50 * 2

/** Mic to server and server to speaker: 20 ms frames of 16 kHz mono PCM. */
class AudioBridge(private val client: TsConnection) {
    /** Remote users heard in the last 200-300 ms. */
    val talking = MutableStateFlow<Set<Int>>(emptySet())
    var mutedUsers = emptySet<Int>()
    var pttMode = false
    val micMuted = MutableStateFlow(false)
    private val pttPressed = MutableStateFlow(false)
    private val localVoice = MutableStateFlow(false)
    private val outputMuted = MutableStateFlow(false)
    /**
     * Maps a remote user id to the tick at which that user's last frame arrived; entries stay here
     * after the user drops out of talking.
     */
    private val lastHeard = ConcurrentHashMap<Int, Int>()
    @Volatile private var tick = 0
    private var jobs = emptyList<Job>()
    private var track: AudioTrack? = null

    fun isLocalVoiceActive(): StateFlow<Boolean> = localVoice
    fun isOutputMuted(): StateFlow<Boolean> = outputMuted
    fun setPushToTalk(pressed: Boolean) { pttPressed.value = pressed }
    fun setOutputMuted(muted: Boolean) {
        outputMuted.value = muted
        // The connection takes both flags in one call, so each setter passes the other flag's
        // current value.
        client.setFlags(micMuted.value, muted)
    }
    fun setMicMuted(muted: Boolean) {
        micMuted.value = muted
        client.setFlags(muted, outputMuted.value)
    }

    fun start(scope: CoroutineScope) {
        // The track buffer is FRAME * 10 = 6400 bytes, ten frames or 200 ms of audio.
        track = AudioTrack(AudioManager.STREAM_VOICE_CALL, RATE, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, FRAME * 10, AudioTrack.MODE_STREAM).apply { play() }
        client.onVoice = ::play
        jobs = listOf(scope.launch(Dispatchers.IO) {
            val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, FRAME * 10)
            runCatching {
                rec.startRecording()
                val buf = ByteArray(FRAME)
                while (isActive) {
                    val n = rec.read(buf, 0, FRAME)
                    // Frames are read even when they are not sent, so the recorder keeps draining;
                    // with pttMode set, voice goes out only while the button is held.
                    val on = !micMuted.value && (!pttMode || pttPressed.value)
                    localVoice.value = on
                    if (on && n > 0) client.sendVoice(buf.copyOf(n))
                }
            }
            rec.release()
            localVoice.value = false
        }, scope.launch(Dispatchers.IO) {
            while (true) {
                delay(100)
                // A user last heard at tick 5 is kept at tick 7 (7 - 5 = 2) and dropped at tick 8.
                tick++
                talking.value = lastHeard.filterValues { tick - it < 3 }.keys
            }
        })
    }

    fun stop() {
        jobs.forEach { it.cancel() }
        // A no-op handler keeps frames that arrive later from reaching play and the released
        // track.
        client.onVoice = { _, _ -> }
        track?.release()
    }

    private fun play(from: Int, data: ByteArray) {
        lastHeard[from] = tick
        if (from !in talking.value) talking.value += from
        if (!outputMuted.value && from !in mutedUsers) track?.write(data, 0, data.size)
    }
}
