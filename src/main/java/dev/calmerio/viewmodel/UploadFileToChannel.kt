/*
 * Uploads bytes to a channel path, overwriting any existing file. On success it waits half a
 * second, then reloads the file listing.
 */
package dev.calmerio.viewmodel

import dev.calmerio.bridge.TsClient

internal suspend fun uploadFileToChannel(
    vm: ServerViewModel,
    client: TsClient,
    channelId: Long,
    path: String,
    data: ByteArray
) {
    val ok = client.uploadFile(channelId, path, data, overwrite = true)
    if (ok) {
        kotlinx.coroutines.delay(500)
        vm.refreshFileList()
    }
}
