/*
 * Shows the chat side panel: a channel tab and a private tab with unread counts, a picker for
 * private conversations, the message list and an input row with send and optional file attach.
 * Picked files are read and passed to onUpload. Each message row can show a download button for
 * its attachment, a locally decoded image and a thumbnail fetched from the first image link in its
 * text. All data comes in as parameters, and every change goes out through callbacks.
 */
package dev.calmerio.ui.screen

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.calmerio.service.decodeImage
import dev.calmerio.ui.component.readPicked
import dev.calmerio.viewmodel.ChatMessage
import dev.calmerio.viewmodel.FileAttachment
import dev.tslib.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

private val IMAGE_LINK = Regex("https?://\\S+\\.(png|jpe?g|gif|webp|bmp)", RegexOption.IGNORE_CASE)

/**
 * For example unread(3) gives " (3)", while zero or a negative count gives an empty suffix.
 */
private fun unread(count: Int) = if (count > 0) " ($count)" else ""

@Composable
fun ChatPanel(
    tab: Int,
    onTabChange: (Int) -> Unit,
    channelMessages: List<ChatMessage>,
    messages: List<ChatMessage>,
    messageText: String,
    onMessageTextChange: (String) -> Unit,
    pmTarget: User?,
    pmConversationUsers: List<Pair<Int, String>>,
    onSelectPm: (Int) -> Unit,
    onClearPm: () -> Unit,
    onSend: () -> Unit,
    onClose: () -> Unit,
    unreadChannel: Int,
    totalUnreadPrivate: Int,
    unreadPrivate: Map<Int, Int>,
    showLinkThumbnails: Boolean,
    autoLoadImages: Boolean,
    canUpload: Boolean,
    onUpload: (String, ByteArray) -> Unit,
    onDownload: (FileAttachment) -> Unit,
    whisperActive: Boolean,
    whisperTargetName: String?,
) {
    val context = LocalContext.current
    // A cancelled pick gives a null uri, and a null result from readPicked skips the upload too;
    // otherwise its name and bytes go to onUpload.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { readPicked(context, it) }?.let { (name, data) -> onUpload(name, data) }
    }
    Surface(Modifier.fillMaxSize()) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The tab row takes the width left after the close button through weight(1f).
                TabRow(tab, Modifier.weight(1f)) {
                    Tab(tab == 0, { onTabChange(0) }, text = { Text("Channel" + unread(unreadChannel)) })
                    Tab(tab == 1, { onTabChange(1) }, text = { Text("Private" + unread(totalUnreadPrivate)) })
                }
                IconButton(onClose) { Icon(Icons.Default.Close, "Close chat") }
            }
            // The whisper banner needs both the flag and a target name; either one alone shows
            // nothing.
            if (whisperActive && whisperTargetName != null) {
                Text("Whispering to $whisperTargetName", Modifier.padding(8.dp), MaterialTheme.colorScheme.tertiary)
            }
            // The private tab shows either a header for the chosen conversation, with "All"
            // clearing it, or one clickable row per conversation.
            if (tab == 1) {
                if (pmTarget != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("To ${pmTarget.nickname}", Modifier.padding(8.dp).weight(1f))
                        TextButton(onClearPm) { Text("All") }
                    }
                } else {
                    // An id with no entry in unreadPrivate counts as 0 and so gets no suffix.
                    pmConversationUsers.forEach { (id, name) ->
                        Text(name + unread(unreadPrivate[id] ?: 0), Modifier.fillMaxWidth().clickable { onSelectPm(id) }.padding(8.dp))
                    }
                }
            }
            // weight(1f) lets the list fill the space between the header rows and the input row,
            // which keeps the input row at the bottom.
            LazyColumn(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                // Tab 0 shows channelMessages; every other tab value shows messages.
                items(if (tab == 0) channelMessages else messages) { MessageRow(it, showLinkThumbnails, autoLoadImages, onDownload) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(messageText, onMessageTextChange, Modifier.weight(1f).padding(8.dp), label = { Text("Message") })
                // The attach button exists only when canUpload is true, and it lets the picker
                // offer any MIME type.
                if (canUpload) IconButton({ picker.launch("*/*") }) { Icon(Icons.Default.AttachFile, "Attach file") }
                IconButton(onSend) { Icon(Icons.AutoMirrored.Filled.Send, "Send") }
            }
        }
    }
}

@Composable
private fun MessageRow(message: ChatMessage, showLinkThumbnails: Boolean, autoLoadImages: Boolean, onDownload: (FileAttachment) -> Unit) {
    val attachment = message.attachment
    Column(Modifier.padding(vertical = 4.dp)) {
        // For a message with an attachment only the sender prefix is printed; the file row below
        // takes the place of the text.
        Text("${message.sender}: " + if (attachment == null) message.message else "")
        if (attachment != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${attachment.fileName} (${attachment.fileSize} B)", Modifier.weight(1f))
                IconButton({ onDownload(attachment) }) { Icon(Icons.Default.Download, "Download ${attachment.fileName}") }
            }
            // An inline image needs auto-loading on, an image attachment and a non-empty local
            // path; a message from migrateMessage has an empty path and so shows none.
            if (autoLoadImages && attachment.isImage && attachment.filePath.isNotEmpty()) {
                // Decoding is remembered per file path, so it runs once per path rather than on
                // every recomposition; a file that fails to decode shows nothing.
                remember(attachment.filePath) { BitmapFactory.decodeFile(attachment.filePath)?.asImageBitmap() }
                    ?.let { Image(it, attachment.fileName, Modifier.size(160.dp)) }
            }
        }
        // Only the first matching link in the text gets a thumbnail.
        val link = if (showLinkThumbnails) IMAGE_LINK.find(message.message)?.value else null
        if (link != null) {
            // The fetch restarts when link changes and runs on the IO dispatcher; any failure
            // while reading or decoding yields null, so no thumbnail is drawn.
            val thumbnail by produceState<ImageBitmap?>(null, link) {
                value = withContext(Dispatchers.IO) { runCatching { decodeImage(URL(link).readBytes()) }.getOrNull() }
            }
            thumbnail?.let { Image(it, "Thumbnail of $link", Modifier.size(160.dp)) }
        }
    }
}
