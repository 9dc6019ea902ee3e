package dev.calmerio.viewmodel

import dev.calmerio.service.TsConnectionService

/**
 * Binds to the raw (unfiltered) users flow from the service's TS client.
 */
class RawUsersBinding(
    private val service: TsConnectionService,
    private val viewModel: ServerViewModel,
) {
    suspend fun bind() {
        // Suspends for as long as the users flow keeps emitting.
        service.tsClient.users.collect(RawUsersCollector(viewModel))
    }
}
