package dev.calmerio.viewmodel

import dev.calmerio.service.TsConnectionService

/** Collect audio output mute state changes from the audio bridge. */
internal suspend fun ServerViewModel.observeOutputMuted(service: TsConnectionService) {
    // Suspends until the flow ends or this coroutine is cancelled.
    service.audioBridge.isOutputMuted().collect(OutputMutedCollector(this))
}
