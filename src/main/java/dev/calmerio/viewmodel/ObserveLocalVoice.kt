package dev.calmerio.viewmodel

import dev.calmerio.service.TsConnectionService

/** Collect local voice activity state from the audio bridge. */
internal suspend fun ServerViewModel.observeLocalVoice(service: TsConnectionService) {
    // Suspends until the flow ends or this coroutine is cancelled.
    service.audioBridge.isLocalVoiceActive().collect(LocalVoiceCollector(this))
}
