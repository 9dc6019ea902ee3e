package dev.calmerio.viewmodel

import dev.calmerio.service.TsConnectionService
import dev.tslib.ServerInfo

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the serverInfo flow and updates bookmark data (server name, icon).
 */
class ServerInfoCollector(
    private val viewModel: ServerViewModel,
    private val bookmarkUpdated: Ref.BooleanRef,
    private val service: TsConnectionService,
) : FlowCollector<ServerInfo?> {

    override suspend fun emit(value: ServerInfo?) {
        viewModel._serverInfo.value = value
        // Update bookmark with real server name and icon on first ServerInfo received
        if (value != null && !bookmarkUpdated.element) {
            // The flag is set before the address check, so with no known address the bookmark is
            // never updated during this collection.
            bookmarkUpdated.element = true
            // The view model's address takes precedence over the client's.
            val address = viewModel.serverAddress ?: service.tsClient.serverAddress ?: ""
            if (address.isNotEmpty()) {
                viewModel.bookmarkStore.updateServerInfo(address, value.name, value.iconId)
                // Load server icon if present
                if (value.iconId != 0L) {
                    viewModel.iconCache.loadIcon(value.iconId, service.tsClient)
                }
            }
        }
    }
}
