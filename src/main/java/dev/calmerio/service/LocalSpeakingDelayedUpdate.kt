/*
 * Debounces the local user's speaking state: after 500 ms the value is kept only if it is still
 * the pending one. When speaking starts, the local user's avatar is reloaded on the IO dispatcher.
 */
package dev.calmerio.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun TsConnectionService.updateLocalSpeakingDelayed(isSpeaking: Boolean) {
    delay(500)

    if (pendingLocalSpeaking == isSpeaking) {
        delayedLocalSpeaking = isSpeaking
        if (isSpeaking) {
            val myId = tsClient.clientId
            val user = tsClient.users.value.firstOrNull { it.id == myId }
            val uid = user?.uid
            if (!uid.isNullOrEmpty()) {
                serviceScope.launch(Dispatchers.IO) {
                    avatarCache.clearMemoryCache(uid)
                    avatarCache.loadAvatar(uid, tsClient)
                    val avatarData = avatarCache.getAvatar(uid)

                    withContext(Dispatchers.Main) {
                        // The avatar is set only if the overlay still shows the local user, so a
                        // late load cannot replace another speaker's avatar.
                        if (overlayActiveSpeakerId == myId) {
                            overlayActiveSpeakerAvatar = avatarData
                        }
                    }
                }
            }
        }
    }
}
