package dev.calmerio.viewmodel

import android.util.Log

import dev.tslib.Channel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the channels flow and loads channel icons.
 */
class ChannelsCollector(
    private val viewModel: ServerViewModel,
) : FlowCollector<List<Channel>> {

    override suspend fun emit(value: List<Channel>) {
        Log.d("ServerViewModel", "Channels updated: ${value.size}")
        // The list is published before icon loading starts for the same channels.
        viewModel._channels.value = value
        // Load channel icons
        viewModel.loadChannelIcons(value)
    }
}
