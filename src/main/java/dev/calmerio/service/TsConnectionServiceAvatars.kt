package dev.calmerio.service

import dev.tslib.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Evicts each given uid from the avatar cache's memory, reloads it through tsClient, then re-reads
 * the active speaker's avatar by matching the speaker id against currentUsers.
 */
internal suspend fun TsConnectionService.refreshAvatars(uids: List<String>, currentUsers: List<User>) {
    avatarCache.clearMemoryCache(*uids.toTypedArray())
    for (uid in uids) avatarCache.loadAvatar(uid, tsClient)
    // With no active speaker, the overlay avatar is left unchanged.
    val speaker = overlayActiveSpeakerId ?: return
    val uid = currentUsers.firstOrNull { it.id == speaker }?.uid
    // A speaker missing from currentUsers, or one with an empty uid, skips the overlay update.
    if (!uid.isNullOrEmpty()) {
        val avatar = avatarCache.getAvatar(uid)
        // The overlay avatar field is only written on the main dispatcher.
        withContext(Dispatchers.Main) {
            // The active speaker may have changed while the avatars were loading
            if (overlayActiveSpeakerId == speaker) overlayActiveSpeakerAvatar = avatar
        }
    }
}
