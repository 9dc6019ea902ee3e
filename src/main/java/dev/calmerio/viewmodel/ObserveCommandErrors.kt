package dev.calmerio.viewmodel

import dev.calmerio.service.TsConnectionService

/** Collect command errors from the service and show them as Toasts. */
internal suspend fun ServerViewModel.observeCommandErrors(service: TsConnectionService) {
    // Suspends until the flow ends; each error waits for its Toast.
    service.tsClient.commandErrors.collect(CommandErrorCollector(this))
}
