/*
 * Lays out the server screen as three stacked layers in one Box: a channel tree filling the area,
 * a file-manager panel over it and a chat panel on top, with each panel sliding up from the
 * bottom. The caller owns all the state and passes it in as State holders. This body reads those
 * holders while composing and writes back to the mutable ones (pmTargetId, chatTab, chatOpen,
 * chatEverOpened, messageText) from click handlers. Anything that reaches the server, such as
 * moving channels, file operations and sending messages, goes through ServerViewModel.
 */
package dev.calmerio.ui.screen

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import dev.calmerio.bridge.TsFileEntry
import dev.calmerio.service.WhisperManager
import dev.calmerio.ui.component.ChannelTree
import dev.calmerio.ui.component.FileManagerDialog
import dev.calmerio.ui.component.ShareTarget
import dev.calmerio.viewmodel.ChatMessage
import dev.calmerio.viewmodel.ServerViewModel
import dev.tslib.Channel
import dev.tslib.User

/**
 * The State and MutableState parameters are read on every composition. pmTarget,
 * pmConversationUsers, whisperFirstTargetName and totalUnreadPrivate are plain values fixed for
 * this instance, so showing new values for them needs a new ServerScreenBody.
 */
class ServerScreenBody(
    private val viewModel: ServerViewModel,
    private val channels: State<List<Channel>>,
    private val users: State<List<User>>,
    private val mutedUserIds: State<Set<Int>>,
    private val channelIcons: State<Map<Long, ImageBitmap>>,
    private val userAvatars: State<Map<String, ImageBitmap>>,
    private val pmTargetId: MutableState<Int?>,
    private val chatTab: MutableIntState,
    private val chatOpen: MutableState<Boolean>,
    private val fileManagerOpen: State<Boolean>,
    private val currentFilePath: State<String>,
    private val fileList: State<List<TsFileEntry>>,
    private val fileManagerLoading: State<Boolean>,
    private val channelPermissions: State<Long>,
    private val chatEverOpened: MutableState<Boolean>,
    private val pmTarget: User?,
    private val pmConversationUsers: List<Pair<Int, String>>,
    private val whisperFirstTargetName: String?,
    private val totalUnreadPrivate: Int,
    private val channelMessages: State<List<ChatMessage>>,
    private val privateMessages: State<Map<Int, List<ChatMessage>>>,
    private val messageText: MutableState<String>,
    private val unreadChannel: State<Int>,
    private val unreadPrivate: State<Map<Int, Int>>,
    private val showLinkThumbnails: State<Boolean>,
    private val autoLoadImages: State<Boolean>,
) {
    /**
     * As an operator invoke, an instance is called like a composable function, for example
     * body(padding).
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The padding is applied once here, so the tree and both sliding panels share the same
        // insets. Children are drawn in order, so chat covers the file manager, which covers the
        // tree.
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Clicking a user selects them as the private-message target, switches to tab 1 and
            // opens chat in one step. Clicking a channel only asks the view model to move there.
            ChannelTree(
                channels = channels.value,
                users = users.value,
                onChannelClick = { channelId -> viewModel.moveToChannel(channelId) },
                onUserClick = { user ->
                    pmTargetId.value = user.id
                    chatTab.intValue = 1
                    chatOpen.value = true
                },
                onToggleMute = { user -> viewModel.toggleMuteUser(user.id) },
                mutedUserIds = mutedUserIds.value,
                channelIcons = channelIcons.value,
                userAvatars = userAvatars.value,
                onToggleWhisper = { userId -> viewModel.toggleWhisper(userId) },
                modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
            )

            // File manager — slides up from bottom
            val fmProgress by animateFloatAsState(
                if (fileManagerOpen.value) 0f else 1f,
                animationSpec = tween(300),
                label = "fileManager",
            )
            // The panel stays composed while open and during the closing slide. Closing from fully
            // open animates progress from 0 to 1 over 300 ms, and the panel is removed only once
            // progress reaches 1. Unlike the chat panel, its composed state is then dropped.
            if (fileManagerOpen.value || fmProgress < 1f) {
                // translationY is the box height times progress: 0 leaves the panel in place, and
                // 1 pushes it fully below the visible area.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { translationY = size.height * fmProgress },
                ) {
                    // Every callback forwards straight to the view model. onShare maps a channel
                    // target to a null user id and a private-message target to that user's id.
                    FileManagerDialog(
                        currentPath = currentFilePath.value,
                        files = fileList.value,
                        loading = fileManagerLoading.value,
                        users = users.value,
                        permissions = channelPermissions.value,
                        onNavigateToFolder = { viewModel.navigateToFolder(it) },
                        onNavigateUp = { viewModel.navigateUp() },
                        onRefresh = { viewModel.refreshFileList() },
                        onDownload = { viewModel.downloadFileFromManager(it) },
                        onDelete = { viewModel.deleteFileInChannel(it) },
                        onRename = { oldPath, newPath -> viewModel.renameFileInChannel(oldPath, newPath) },
                        onCreateDirectory = { viewModel.createDirectoryInChannel(it) },
                        onUpload = { remotePath, data -> viewModel.uploadFileToChannel(remotePath, data) },
                        onShare = { target, remotePath, fileSize ->
                            when (target) {
                                is ShareTarget.Channel -> viewModel.shareFile(null, remotePath, fileSize)
                                is ShareTarget.PrivateMessage -> viewModel.shareFile(target.userId, remotePath, fileSize)
                            }
                        },
                        onClose = { viewModel.closeFileManager() },
                    )
                }
            }

            // Chat panel — slides up from bottom
            if (chatOpen.value) chatEverOpened.value = true
            // Same slide as the file manager: on a 1000 px tall box, a chatProgress of 0.5 puts the
            // panel 500 px down.
            val chatProgress by animateFloatAsState(
                if (chatOpen.value) 0f else 1f,
                animationSpec = tween(300),
                label = "chat",
            )

            // chatEverOpened is only ever set to true here, so after the first open the panel
            // stays composed and is just moved off-screen (chatProgress 1) when closed, keeping
            // ChatPanel's composed state between openings.
            if (chatEverOpened.value) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { translationY = size.height * chatProgress },
                ) {
                    // The target id is read once, so the branch test and the map lookup see the
                    // same value.
                    val pmId = pmTargetId.value
                    // With a target selected, only that user's conversation is shown, and a user
                    // with no entry gets an empty list.
                    val currentPrivateMessages = if (pmId != null) {
                        privateMessages.value[pmId] ?: emptyList()
                    } else {
                        // With no target, all conversations are merged in timestamp order. For
                        // example, user 5 with [t=3] and user 9 with [t=1, t=4] gives t=1, t=3,
                        // t=4. The sort is stable, so equal timestamps keep their flattened order.
                        privateMessages.value.values.flatten().sortedBy { it.timestamp }
                    }

                    // canUpload is true only when bit 0x40 is set in channelPermissions. onUpload
                    // sends the file as private when tab 1 is active, and passes the current
                    // target id, which may be null.
                    ChatPanel(
                        tab = chatTab.intValue,
                        onTabChange = { chatTab.intValue = it },
                        channelMessages = channelMessages.value,
                        messages = currentPrivateMessages,
                        messageText = messageText.value,
                        onMessageTextChange = { messageText.value = it },
                        pmTarget = pmTarget,
                        pmConversationUsers = pmConversationUsers,
                        onSelectPm = { userId -> pmTargetId.value = userId },
                        onClearPm = { pmTargetId.value = null },
                        onSend = {
                            if (WhisperManager.isWhisperActive() && whisperFirstTargetName != null) {
                                // An active whisper with a known first target takes precedence
                                // over the selected tab, so the text is whispered even if the
                                // channel tab is showing.
                                viewModel.sendWhisperMessage(messageText.value)
                            } else {
                                // The input is cleared after this block in every case. That
                                // includes tab 1 with no target and any tab other than 0 or 1,
                                // where nothing is sent.
                                when (chatTab.intValue) {
                                    0 -> viewModel.sendChannelMessage(messageText.value)
                                    // The target id is read when the send happens, not when the
                                    // panel was composed.
                                    1 -> pmTargetId.value?.let { viewModel.sendPrivateMessage(it, messageText.value) }
                                }
                            }
                            messageText.value = ""
                        },
                        onClose = { chatOpen.value = false },
                        unreadChannel = unreadChannel.value,
                        totalUnreadPrivate = totalUnreadPrivate,
                        unreadPrivate = unreadPrivate.value,
                        showLinkThumbnails = showLinkThumbnails.value,
                        autoLoadImages = autoLoadImages.value,
                        canUpload = channelPermissions.value and 0x40L != 0L,
                        onUpload = { fileName, data ->
                            viewModel.uploadAndSendFile(fileName, data, chatTab.intValue == 1, pmTargetId.value)
                        },
                        onDownload = { attachment -> viewModel.downloadAttachment(attachment) },
                        whisperActive = WhisperManager.isWhisperActive(),
                        whisperTargetName = whisperFirstTargetName,
                    )
                }
            }
        }
    }
}
