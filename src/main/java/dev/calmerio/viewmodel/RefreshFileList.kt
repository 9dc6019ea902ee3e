/*
 * Fetches the current folder's listing for a channel into the view model; a null result becomes an
 * empty list, then loading ends.
 */
package dev.calmerio.viewmodel

import dev.calmerio.bridge.TsClient

internal suspend fun fetchFileList(
    vm: ServerViewModel,
    client: TsClient,
    channelId: Long
) {
    val path = vm._currentFilePath.value
    val files = client.listFiles(channelId, path)
    android.util.Log.d("ServerViewModel", "refreshFileList: got ${files?.size ?: "null"} files")
    vm._fileList.value = files ?: emptyList()
    vm._fileManagerLoading.value = false
}
