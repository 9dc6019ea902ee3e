package dev.calmerio.viewmodel

import dev.calmerio.service.TsConnectionService

/** Collect server events from the service. */
internal suspend fun ServerViewModel.observeEvents(service: TsConnectionService) {
    // Suspends until the flow ends; events are handled one at a time, in order.
    service.tsClient.events.collect(EventCollector(this))
}
