package dev.calmerio.viewmodel

import android.util.Log

import dev.tslib.Channel
import dev.tslib.User

/**
 * Resolves the current channel ID + permission hints for the local user.
 * Returns null if the local client ID is unknown or the user is not in the users list.
 */
class PermissionLookup(
    private val viewModel: ServerViewModel,
) {
    fun lookup(channels: List<Channel>, users: List<User>): Pair<Long, Long>? {
        val myClientId = viewModel.tsClient?.clientId
        val hasTsClient = viewModel.tsClient != null
        Log.d("ServerViewModel", "PermCheck: tsClient=$hasTsClient, clientId=$myClientId, " +
            "channels=${channels.size}, users=${users.size}")
        if (myClientId == null) return null
        // The channel comes from the local user's own entry; without that entry there is nothing
        // to look up.
        val myChannelId = users.firstOrNull { it.id == myClientId }?.channelId
        if (myChannelId == null) {
            Log.d("ServerViewModel", "PermCheck: user not found in users list")
            return null
        }
        val channel = channels.firstOrNull { it.id == myChannelId }
        // A channel missing from the list gives 0, the same as a channel that has no hints.
        val permHints = channel?.permissionHints ?: 0L
        Log.d("ServerViewModel", "PermCheck: channelId=$myChannelId, hints=$permHints")
        return myChannelId to permHints
    }
}
