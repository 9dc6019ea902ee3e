package dev.calmerio.viewmodel

import dev.calmerio.service.TsConnectionService

/** Collect client state changes from the service. */
internal suspend fun ServerViewModel.observeClientState(service: TsConnectionService) {
    // Suspends until the state flow completes or this coroutine is cancelled.
    service.tsClient.state.collect(ConnectionStateCollector(this))
}
