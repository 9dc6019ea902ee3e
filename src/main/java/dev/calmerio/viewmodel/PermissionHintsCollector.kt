/*
 * Reacts to (channel ID, permission hints) pairs: the first time a channel reports zero hints, it
 * records that ID in the view model's queriedPermChannels set and asks the client to query that
 * channel's permissions, logging any exception instead of rethrowing it.
 */
package dev.calmerio.viewmodel

import android.util.Log

import kotlinx.coroutines.flow.FlowCollector

/**
 * Queries channel permissions from the server when permission hints are empty.
 * Triggered by the permission lookup changes.
 */
class PermissionHintsCollector(
    private val viewModel: ServerViewModel,
) : FlowCollector<Pair<Long, Long>?> {

    override suspend fun emit(value: Pair<Long, Long>?) {
        if (value == null) return
        val (channelId, permHints) = value
        Log.d("ServerViewModel", "PermCheck collect: channelId=$channelId, hints=$permHints, queried=${viewModel.queriedPermChannels}")
        if (permHints == 0L && !viewModel.queriedPermChannels.contains(channelId)) {
            // The ID is recorded before the query, so a query that throws is not retried for the
            // same channel.
            viewModel.queriedPermChannels.add(channelId)
            Log.i("ServerViewModel", "No permission hints for channel $channelId, querying permoverview...")
            try {
                viewModel.tsClient?.queryChannelPermissions(channelId)
            } catch (e: Exception) {
                Log.e("ServerViewModel", "queryChannelPermissions failed", e)
            }
        }
    }
}
