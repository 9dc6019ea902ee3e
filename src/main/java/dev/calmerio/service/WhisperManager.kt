/*
 * Keeps whisper target ids in a Compose state list, so rows that read it recompose, and sends the
 * whole list after every toggle.
 */
package dev.calmerio.service

import androidx.compose.runtime.mutableStateListOf
import dev.tslib.TsConnection

/** The users that voice and chat go to instead of the channel. */
object WhisperManager {
    val targets = mutableStateListOf<Int>()

    fun isWhisperActive() = targets.isNotEmpty()

    fun toggle(userId: Int, client: TsConnection?) {
        if (!targets.remove(userId)) targets.add(userId)
        client?.setWhisperTargets(targets.toList())
    }
}
