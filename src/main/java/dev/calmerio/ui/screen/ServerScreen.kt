/*
 * Hosts the connected server view. It collects the ServerViewModel flows, works out the sorted
 * private conversations and the unread totals, and passes them with local chat state to
 * ServerScreenBody. The top bar sends each labelled button through runServerAction, and in
 * push-to-talk mode a floating button tracks presses. The screen leaves when the connection state
 * drops to 0. While the chat is open, messages are marked read whenever the open view or the
 * unread counts change.
 */
package dev.calmerio.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import dev.calmerio.service.WhisperManager
import dev.calmerio.viewmodel.ServerViewModel

/** Runs a top-bar action. Chat opens the chat on the channel tab. */
internal fun runServerAction(
    text: String,
    viewModel: ServerViewModel,
    pmTargetId: MutableState<Int?>,
    chatTab: MutableIntState,
    chatOpen: MutableState<Boolean>,
): Any? = when (text) {
    "Chat" -> {
        // Chat clears the private target and selects tab 0 before opening, so it always opens on
        // the channel tab; unknown labels make the whole when return null.
        pmTargetId.value = null
        chatTab.intValue = 0
        chatOpen.value = true
    }
    "Files" -> viewModel.openFileManager()
    "Push-to-talk" -> viewModel.togglePttMode()
    "Output" -> viewModel.toggleOutputMute()
    "Disconnect" -> viewModel.disconnect()
    else -> null
}

@Composable
fun ServerScreen(viewModel: ServerViewModel, onLeave: () -> Unit) {
    // bind runs once for each viewModel instance, not on every recomposition.
    LaunchedEffect(viewModel) { viewModel.bind() }
    val state = viewModel._connectionState.collectAsState()
    // The effect reruns on each state change and calls onLeave only when the state is 0.
    LaunchedEffect(state.value) { if (state.value == 0) onLeave() }
    val users = viewModel._users.collectAsState()
    val privateMessages = viewModel._privateMessages.collectAsState()
    val unreadChannel = viewModel._unreadChannel.collectAsState()
    val unreadPrivate = viewModel._unreadPrivate.collectAsState()
    val isPttMode = viewModel._isPttMode.collectAsState()
    // Chat visibility, tab, private target and the press flag are screen-local and reset whenever
    // this screen leaves composition.
    val pmTargetId = remember { mutableStateOf<Int?>(null) }
    val chatTab = remember { mutableIntStateOf(0) }
    val chatOpen = remember { mutableStateOf(false) }
    val isPressed = remember { mutableStateOf(false) }
    // The unread counts are keys too, so new messages that arrive while the chat is open are
    // marked read at once and the badges stay at zero for the open view.
    DisposableEffect(chatOpen.value, chatTab.intValue, pmTargetId.value, unreadChannel.value, unreadPrivate.value) {
        if (chatOpen.value) viewModel.markRead(chatTab.intValue, pmTargetId.value)
        EmptyDisposable
    }
    // Conversations are compared by their last messages with the arguments swapped, so the newest
    // conversation comes first; each list must be non-empty, since last() throws on an empty list.
    val timeOrder = ChatMessageTimeComparator()
    // The label is the online user's nickname, else the sender of the first message not sent by
    // us, else "#id"; for example, id 7 with only our own messages and the user offline shows
    // "#7".
    val conversations = privateMessages.value.entries.sortedWith { a, b -> timeOrder.compare(b.value.last(), a.value.last()) }
        .map { (id, messages) ->
            id to (users.value.find { it.id == id }?.nickname ?: messages.firstOrNull { !it.isMe }?.sender ?: "#$id")
        }
    // Sums the per-conversation unread counts; this total feeds both the private tab label and the
    // chat badge.
    val totalUnreadPrivate = unreadPrivate.value.values.sum()
    // The whisper name is the nickname of the first whisper target only if that user is in the
    // user list; otherwise it is null and the chat shows no banner.
    val body = ServerScreenBody(
        viewModel, viewModel._channels.collectAsState(), users, viewModel._mutedUserIds.collectAsState(),
        viewModel._channelIcons.collectAsState(), viewModel._userAvatars.collectAsState(), pmTargetId, chatTab, chatOpen,
        viewModel._fileManagerOpen.collectAsState(), viewModel._currentFilePath.collectAsState(),
        viewModel._fileList.collectAsState(), viewModel._fileManagerLoading.collectAsState(),
        viewModel._channelPermissions.collectAsState(), remember { mutableStateOf(false) },
        users.value.find { it.id == pmTargetId.value }, conversations,
        WhisperManager.targets.firstOrNull()?.let { id -> users.value.find { it.id == id }?.nickname }, totalUnreadPrivate,
        viewModel._channelMessages.collectAsState(), privateMessages, remember { mutableStateOf("") }, unreadChannel,
        unreadPrivate, viewModel.showLinkThumbnails, viewModel.autoLoadImages,
    )
    // Each call builds a new callback for the given label, which is later dispatched by that
    // label.
    fun action(label: String) = ServerActionCallback(label, viewModel, pmTargetId, chatTab, chatOpen)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(viewModel._serverInfo.collectAsState().value?.name.orEmpty()) },
                actions = {
                    val unread = unreadChannel.value + totalUnreadPrivate
                    ActionButton(action("Chat")) {
                        // The badge shows channel plus private unread and is hidden at zero.
                        BadgedBox({ if (unread > 0) Badge { Text("$unread") } }) { Icon(Icons.AutoMirrored.Filled.Chat, "Chat") }
                    }
                    ActionButton(action("Files")) { Icon(Icons.Default.Folder, "Files") }
                    ActionButton(action("Push-to-talk")) { PttMicIcon(isPttMode) }
                    ActionButton(action("Output")) { OutputMuteIcon(viewModel._isOutputMuted.collectAsState()) }
                    ActionButton(action("Disconnect")) { Icon(Icons.Default.CallEnd, "Disconnect") }
                },
            )
        },
        floatingActionButton = {
            if (isPttMode.value) {
                // Shown only in push-to-talk mode; pushToTalkGesture updates isPressed, which
                // switches the colour to error and the label to "Talking".
                Surface(
                    Modifier.pointerInput(Unit) { pushToTalkGesture(viewModel, isPressed) },
                    shape = CircleShape,
                    color = if (isPressed.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                ) { Text(if (isPressed.value) "Talking" else "Push to talk", Modifier.padding(24.dp)) }
            }
        },
    ) { body(it) }
}

/**
 * The callback is wrapped in a lambda because IconButton takes a plain function for its onClick.
 */
@Composable
private fun ActionButton(callback: ServerActionCallback, icon: @Composable () -> Unit) =
    IconButton(onClick = { callback() }, content = icon)
