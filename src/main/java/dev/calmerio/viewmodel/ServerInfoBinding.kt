package dev.calmerio.viewmodel

import dev.calmerio.service.TsConnectionService

import kotlin.jvm.internal.Ref

/**
 * Binds to the serverInfo flow from the service's TS client.
 */
class ServerInfoBinding(
    private val service: TsConnectionService,
    private val viewModel: ServerViewModel,
) {
    suspend fun bind() {
        // Each bind gets a fresh flag, so the bookmark is updated only on that binding's first
        // non-null ServerInfo.
        val bookmarkUpdated = Ref.BooleanRef()
        service.tsClient.serverInfo.collect(ServerInfoCollector(viewModel, bookmarkUpdated, service))
    }
}
