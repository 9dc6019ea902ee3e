package dev.calmerio.viewmodel

import dev.calmerio.service.TsConnectionService

/**
 * Binds to the channels flow from the service's TS client.
 */
class ChannelsBinding(
    private val service: TsConnectionService,
    private val viewModel: ServerViewModel,
) {
    suspend fun bind() {
        // Suspends for as long as the channels flow keeps emitting.
        service.tsClient.channels.collect(ChannelsCollector(viewModel))
    }
}
