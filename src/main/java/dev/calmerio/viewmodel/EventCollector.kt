package dev.calmerio.viewmodel

import dev.tslib.Event

import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that forwards server events to [ServerViewModel.handleEvent].
 */
internal class EventCollector(
    private val model: ServerViewModel,
) : FlowCollector<Event> {
    override suspend fun emit(value: Event) {
        // Runs in the collecting coroutine, so a slow handler delays later events.
        model.handleEvent(value)
    }
}
