package dev.calmerio.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that mirrors audio output mute state into the model.
 */
internal class OutputMutedCollector(
    private val model: ServerViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Each emission overwrites the previous mute state; no history is kept.
        model._isOutputMuted.value = value
    }
}
