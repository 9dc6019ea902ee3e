/*
 * Uploads a file to a channel's root folder, overwriting any file of the same name. On success it
 * sends a ts3file link privately or to the channel. It then appends a matching own message with an
 * attachment to the view model's chat state and schedules a save. A failed upload sends and
 * records nothing.
 */
package dev.calmerio.viewmodel

import dev.calmerio.bridge.TsClient
import dev.calmerio.han.R

/**
 * Extensions counted as images, compared with the lowercased text after the file name's last dot.
 */
internal const val IMAGE_EXTENSIONS = "png,jpg,jpeg,gif,webp,bmp"

internal suspend fun uploadAndSendFile(
    fileName: String,
    client: TsClient,
    channelId: Long,
    data: ByteArray,
    vm: ServerViewModel,
    isPrivate: Boolean,
    privateClientId: Int?
) {
    val remotePath = "/$fileName"
    val ok = client.uploadFile(channelId, remotePath, data, overwrite = true)
    if (ok) {
        // With no known address the link names localhost. A missing port defaults to 9987, so "h"
        // gives h and 9987, while "h:1234" gives h and 1234.
        val addr = vm.serverAddress ?: "localhost"
        val ts3FileLink = buildString {
            append("ts3file://")
            append(addr.substringBefore(':'))
            append("?port=")
            append(addr.substringAfter(':', "9987"))
            append("&channel=")
            append(channelId)
            append("&path=/&filename=")
            append(android.net.Uri.encode(fileName))
            append("&isDir=0&size=")
            append(data.size)
            append("&fileDateTime=")
            append(System.currentTimeMillis() / 1000)
        }
        // A name without a dot gives an empty extension, which matches none of the listed entries.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        val isImage = ext in IMAGE_EXTENSIONS.split(",")

        val attachment = FileAttachment(
            fileName = fileName,
            fileSize = data.size.toLong(),
            filePath = "",
            isImage = isImage,
            channelId = channelId
        )
        val meSender = vm.getApplication<android.app.Application>().getString(R.string.me_sender)

        // A private request without a client id falls through to the channel branch.
        if (isPrivate && privateClientId != null) {
            vm.tsClient?.sendPrivateMessage(privateClientId, ts3FileLink)
            val msg = ChatMessage(
                sender = meSender,
                message = fileName,
                isMe = true,
                isPrivate = true,
                privateClientId = privateClientId,
                attachment = attachment
            )
            val current = vm._privateMessages.value.toMutableMap()
            // The map is copied, changed and reassigned so collectors of the flow see a new value.
            current[privateClientId] = (current[privateClientId] ?: emptyList()) + msg
            vm._privateMessages.value = current
        } else {
            vm.tsClient?.sendChannelMessage(ts3FileLink)
            val msg = ChatMessage(
                sender = meSender,
                message = fileName,
                isMe = true,
                attachment = attachment
            )
            vm._channelMessages.value = vm._channelMessages.value + msg
        }
        // Only the chat lists are saved. Unread counters are not touched for own messages.
        vm.scheduleSave()
    }
}
