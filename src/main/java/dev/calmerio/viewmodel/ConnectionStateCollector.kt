package dev.calmerio.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the connection state flow from the TS client service.
 */
class ConnectionStateCollector(
    private val viewModel: ServerViewModel,
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        // The integer state is passed through unchanged.
        viewModel._connectionState.value = value
    }
}
