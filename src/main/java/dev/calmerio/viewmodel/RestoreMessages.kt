/*
 * Loads stored channel and private messages for the client's server address, records that address,
 * and runs each message through migrateMessage before replacing the model's message values.
 */
package dev.calmerio.viewmodel

import dev.calmerio.service.TsConnectionService

/**
 * Restore persisted channel and private messages for the connected server.
 */
internal fun ServerViewModel.restoreMessages(service: TsConnectionService) {
    val addr = service.tsClient.serverAddress
    // A null or empty address leaves serverAddress and all messages unchanged.
    if (addr.isNullOrEmpty()) return
    serverAddress = addr

    val (channelRestored, dmRestored) = messageStore.load(addr)

    if (channelRestored.isNotEmpty()) {
        _channelMessages.value = channelRestored.map(::migrateMessage)
    }
    if (dmRestored.isNotEmpty()) {
        _privateMessages.value = dmRestored.mapValues { (_, msgs) ->
            msgs.map(::migrateMessage)
        }
    }
}
