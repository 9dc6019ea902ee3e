package dev.calmerio.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that updates the local talking state from the audio bridge.
 */
internal class LocalVoiceCollector(
    private val model: ServerViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Each emission overwrites the previous talking state; no history is kept.
        model._isLocalTalking.value = value
    }
}
