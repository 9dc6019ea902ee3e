/*
 * Debounces changes to the overlay's active speaker. A speaker id that is still pending after the
 * delay becomes the overlay's id and nickname. Its avatar is then loaded on the IO dispatcher and
 * applied on Main.
 */
package dev.calmerio.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun TsConnectionService.updateSpeakerDelayed(speakerId: Int?) {
    // Only apply the change if the pending speaker is still the same after the delay
    delay(500)

    // With a null speakerId no user matches, so uid is null and the avatar is reset.
    if (pendingSpeakerId == speakerId) {
        overlayActiveSpeakerId = speakerId
        overlayActiveSpeakerName = findUserNickname(speakerId)
        val user = tsClient.users.value.firstOrNull { it.id == speakerId }
        val uid = user?.uid
        if (!uid.isNullOrEmpty()) {
            serviceScope.launch(Dispatchers.IO) {
                avatarCache.clearMemoryCache(uid)
                avatarCache.loadAvatar(uid, tsClient)
                val avatarData = avatarCache.getAvatar(uid)

                withContext(Dispatchers.Main) {
                    // Drops the loaded avatar if the active speaker changed while it was loading.
                    if (overlayActiveSpeakerId == speakerId) {
                        overlayActiveSpeakerAvatar = avatarData
                    }
                }
            }
        } else {
            overlayActiveSpeakerAvatar = null
        }
    }
}
