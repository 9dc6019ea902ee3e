/*
 * Half a second after the speaker goes quiet, clears the overlay's speaker fields unless another
 * speaker is already pending.
 */
package dev.calmerio.service

import kotlinx.coroutines.delay

internal suspend fun TsConnectionService.clearSpeakerAfterDelay() {
    delay(500)

    if (pendingSpeakerId == null) {
        overlayActiveSpeakerId = null
        overlayActiveSpeakerName = null
        overlayActiveSpeakerAvatar = null
    }
}
