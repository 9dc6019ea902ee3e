/*
 * Holds the server screen's state as public mutable flows that the service bindings, this
 * package's helpers and the UI read and write. bind attaches to the connection service, restores
 * stored messages and runs observers and combined flows until it is cancelled. Most actions then
 * go through the stored TsClient via launchWith, and they do nothing while no client is set.
 * Incoming and own chat messages are appended per channel or per private peer, then saved after a
 * 500 ms debounce keyed by the server address. The file manager keeps one channel and a current
 * path, and each navigation step reloads the listing.
 */
package dev.calmerio.viewmodel

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.calmerio.bridge.TsClient
import dev.calmerio.bridge.TsFileEntry
import dev.calmerio.bridge.joinPath
import dev.calmerio.han.R
import dev.calmerio.service.TsConnectionService
import dev.calmerio.service.WhisperManager
import dev.calmerio.service.refreshAvatars
import dev.calmerio.service.withTsService
import dev.tslib.Channel
import dev.tslib.Event
import dev.tslib.ServerInfo
import dev.tslib.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Copies a User with only the talking flag replaced. Every field is passed positionally, so the
 * argument order must match the User constructor's parameter order.
 */
internal fun User.withTalking(talking: Boolean) = User(
    id, uid, databaseId, channelId, nickname, clientType, talking,
    isInputMuted, isOutputMuted, hasInputHardware, hasOutputHardware,
    isAway, isRecording, isPrioritySpeaker, isChannelCommander,
    isTalker, talkPower, awayMessage, serverGroups, channelGroup,
    platform, version, country, description, avatarId, iconId
)

/** The server screen's state: what the service's client and audio bridge report, chat, files and settings. */
class ServerViewModel(app: Application) : AndroidViewModel(app) {
    val _connectionState = MutableStateFlow(1)
    val _channels = MutableStateFlow<List<Channel>>(emptyList())
    // Users as the binding reports them. _users is derived from these plus the talking states by
    // the combine in bind.
    val _rawUsers = MutableStateFlow<List<User>>(emptyList())
    val _users = MutableStateFlow<List<User>>(emptyList())
    val _serverInfo = MutableStateFlow<ServerInfo?>(null)
    val _isLocalTalking = MutableStateFlow(false)
    val _isOutputMuted = MutableStateFlow(false)
    val _isPttMode = MutableStateFlow(false)
    // Ids of locally muted users. toggleMuteUser copies the whole set to the audio bridge after
    // each change.
    val _mutedUserIds = MutableStateFlow(emptySet<Int>())
    val _channelIcons = MutableStateFlow(emptyMap<Long, ImageBitmap>())
    val _userAvatars = MutableStateFlow(emptyMap<String, ImageBitmap>())
    // Permission bits for the current channel and users. It is 0 whenever PermissionLookup yields
    // null.
    val _channelPermissions = MutableStateFlow(0L)
    val _fileManagerOpen = MutableStateFlow(false)
    // Always an absolute path starting with "/". navigateToFolder and navigateUp change it, and
    // openFileManager resets it.
    val _currentFilePath = MutableStateFlow("/")
    val _fileList = MutableStateFlow<List<TsFileEntry>>(emptyList())
    val _fileManagerLoading = MutableStateFlow(false)
    val _channelMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    // Private chats keyed by the peer's client id, each list in arrival order.
    val _privateMessages = MutableStateFlow<Map<Int, List<ChatMessage>>>(emptyMap())
    val _unreadChannel = MutableStateFlow(0)
    // Unread counts per private peer. markRead removes the entry instead of storing zero.
    val _unreadPrivate = MutableStateFlow(emptyMap<Int, Int>())
    private val settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    val showLinkThumbnails = mutableStateOf(settings.getBoolean("showLinkThumbnails", true))
    val autoLoadImages = mutableStateOf(settings.getBoolean("autoLoadImages", true))
    val queriedPermChannels = mutableSetOf<Long>()
    // Set in bind. launchWith reads it once per call, so a launched block keeps the client it
    // started with.
    var tsClient: TsClient? = null
    // Expected as "host" or "host:port". While it is null, messages are not saved and shareFile
    // sends nothing.
    var serverAddress: String? = null
    val messageStore = MessageStore(app)
    val bookmarkStore = BookmarkStore(app)
    val iconCache = IconCache(app)
    private var service: TsConnectionService? = null
    // Last avatar id seen per uid. loadAvatars uses it to detect new or changed avatars.
    private val avatarIds = mutableMapOf<String, String>()
    // The pending debounced save. It is replaced, and the old one cancelled, on each scheduleSave.
    private var saveJob: Job? = null
    // Channel captured when the file manager opens. Every file-manager call uses it, even after
    // the user moves to another channel.
    private var fileChannel = 0L
    private val app get() = getApplication<Application>()

    /** Follows the connection until the caller is cancelled, on the main thread, where the state is read. */
    suspend fun bind() = withContext(Dispatchers.Main) { app.withTsService { s ->
        service = s
        tsClient = s.tsClient
        // Stored messages are restored before any observer starts. Events arriving afterwards are
        // therefore appended to the restored lists.
        restoreMessages(s)
        // coroutineScope returns only when every child ends, so bind stays suspended while the
        // observers run. Cancelling the caller cancels all of them.
        coroutineScope {
            launch { observeClientState(s) }
            launch { observeCommandErrors(s) }
            launch { observeEvents(s) }
            launch { observeLocalVoice(s) }
            launch { observeOutputMuted(s) }
            launch { ChannelsBinding(s, this@ServerViewModel).bind() }
            launch { RawUsersBinding(s, this@ServerViewModel).bind() }
            launch { ServerInfoBinding(s, this@ServerViewModel).bind() }
            launch {
                // Recomputes the displayed users whenever raw users, the bridge's talking set or
                // the local talking flag changes.
                combine(_rawUsers, s.audioBridge.talking, _isLocalTalking, UserTalkingCombiner(this@ServerViewModel)::combine)
                    .collect(UsersCollector(this@ServerViewModel))
            }
            launch {
                // A null lookup sets the permission bits to 0 before the hints collector sees the
                // value.
                combine(_channels, _rawUsers, PermissionLookup(this@ServerViewModel)::lookup)
                    .onEach { _channelPermissions.value = it?.second ?: 0L }
                    .collect(PermissionHintsCollector(this@ServerViewModel))
            }
        }
    } }

    // With no client, nothing is launched. The block runs in viewModelScope and is cancelled when
    // the view model is cleared.
    private fun launchWith(block: suspend (TsClient) -> Unit) {
        val client = tsClient ?: return
        viewModelScope.launch { block(client) }
    }

    // Finds the own entry by client id. The result is 0 when there is no client or the own user is
    // not listed.
    private fun myChannelId() = _rawUsers.value.find { it.id == tsClient?.clientId }?.channelId ?: 0L

    // Only channels with a non-zero icon id are loaded, and failed loads are dropped. The map is
    // replaced wholesale, so icons of channels that are gone disappear.
    suspend fun loadChannelIcons(channels: List<Channel>) {
        val client = tsClient ?: return
        _channelIcons.value = channels.filter { it.iconId != 0L }
            .mapNotNull { c -> iconCache.loadIcon(c.iconId, client)?.let { c.id to it } }.toMap()
    }

    /** Loads new and changed avatars through the service, which also refreshes the overlay's speaker. */
    suspend fun loadAvatars(users: List<User>) {
        val s = service ?: return
        // put returns the previous id, so a uid counts as changed when it is first seen or its id
        // differs. For example, "x" after "x" is unchanged, but "y" after "x" is changed. Users
        // with an empty avatar id are skipped and keep their old entry.
        val changed = users.filter { it.avatarId.isNotEmpty() && avatarIds.put(it.uid, it.avatarId) != it.avatarId }.map { it.uid }
        if (changed.isNotEmpty()) withContext(Dispatchers.IO) { s.refreshAvatars(changed, users) }
        // The avatar map is rebuilt from the cache for every listed user, not only the changed
        // ones.
        _userAvatars.value = users.mapNotNull { u -> s.avatarCache.getAvatar(u.uid)?.let { u.uid to it } }.toMap()
    }

    fun moveToChannel(channelId: Long) {
        tsClient?.moveToChannel(channelId)
    }

    fun toggleMuteUser(userId: Int) {
        _mutedUserIds.update { if (userId in it) it - userId else it + userId }
        service?.audioBridge?.mutedUsers = _mutedUserIds.value
    }

    fun toggleWhisper(userId: Int) = WhisperManager.toggle(userId, tsClient)

    fun setPushToTalk(pressed: Boolean) {
        service?.audioBridge?.setPushToTalk(pressed)
    }

    fun togglePttMode() {
        // The local flag is the source of truth. The bridge receives a copy after each toggle.
        _isPttMode.value = !_isPttMode.value
        service?.audioBridge?.pttMode = _isPttMode.value
    }

    fun toggleOutputMute() {
        // The flag is not flipped here. The bridge is only asked for the opposite of the current
        // value.
        service?.audioBridge?.setOutputMuted(!_isOutputMuted.value)
    }

    fun disconnect() {
        // Whisper targets are cleared before the service disconnects, so none carry over to the
        // next connection.
        WhisperManager.targets.clear()
        service?.disconnect()
    }

    private fun addMessage(message: ChatMessage) {
        val id = message.privateClientId
        // A message marked private but without a client id lands in the channel list.
        if (message.isPrivate && id != null) {
            // Appends to that peer's list, creating it when absent. For example, {} plus a message
            // from 7 becomes {7: [message]}.
            _privateMessages.update { it + (id to it[id].orEmpty() + message) }
        } else {
            _channelMessages.update { it + message }
        }
        scheduleSave()
    }

    // Own messages carry the localized "me" sender and isMe = true. They are private exactly when
    // a client id is given.
    private fun addOwn(text: String, privateClientId: Int?) =
        addMessage(migrateMessage(ChatMessage(app.getString(R.string.me_sender), text, true, privateClientId != null, privateClientId)))

    fun sendChannelMessage(text: String) {
        // When tsClient is null the send is skipped, but the message is still recorded.
        tsClient?.sendChannelMessage(text)
        addOwn(text, null)
    }

    fun sendPrivateMessage(clientId: Int, text: String) {
        tsClient?.sendPrivateMessage(clientId, text)
        addOwn(text, clientId)
    }

    /** Whispered text goes privately to each whisper target. */
    fun sendWhisperMessage(text: String) = WhisperManager.targets.forEach { sendPrivateMessage(it, text) }

    fun handleEvent(event: Event) {
        // Mode 1 is treated as a private message; every other mode goes to the channel.
        val private = event.mode == 1
        // The sender id is kept only for private messages, so channel messages have no private
        // client id.
        val message = migrateMessage(ChatMessage(event.fromName, event.message, false, private, event.fromId.takeIf { private }))
        addMessage(message)
        // For example, two private messages from client 5 leave {5: 2} until markRead clears that
        // entry.
        if (private) _unreadPrivate.update { it + (event.fromId to (it[event.fromId] ?: 0) + 1) } else _unreadChannel.value++
        val a = message.attachment
        // Image attachments are fetched at once only while autoLoadImages is on. A failed download
        // leaves the message unchanged.
        if (a != null && a.isImage && autoLoadImages.value) launchWith { client ->
            val data = client.downloadFile(a.channelId, joinPath(a.dir, a.fileName)) ?: return@launchWith
            // The file is cached under the app's cache folder by its name alone, so a later file
            // with the same name overwrites it.
            val file = File(app.cacheDir, a.fileName)
            withContext(Dispatchers.IO) { file.writeBytes(data) }
            val loaded = message.copy(attachment = a.copy(filePath = file.path))
            // Matching by identity swaps only this exact message instance. Both lists are mapped
            // because the message lives in one of them.
            _channelMessages.update { l -> l.map { if (it === message) loaded else it } }
            _privateMessages.update { m -> m.mapValues { (_, l) -> l.map { if (it === message) loaded else it } } }
            scheduleSave()
        }
    }

    /** The open channel tab, or the open private chat, is read. */
    fun markRead(tab: Int, privateClientId: Int?) {
        // Tab 0 clears the channel count. Any other tab clears only the given peer's count, and
        // only when an id is passed.
        if (tab == 0) _unreadChannel.value = 0 else if (privateClientId != null) _unreadPrivate.update { it - privateClientId }
    }

    fun scheduleSave() {
        val address = serverAddress ?: return
        // Cancelling restarts the 500 ms window, so a burst of messages causes one save. The save
        // reads the lists as they are when it runs.
        saveJob?.cancel()
        saveJob = viewModelScope.launch(Dispatchers.IO) {
            delay(500)
            messageStore.save(address, _channelMessages.value, _privateMessages.value)
        }
    }

    fun openFileManager() {
        // The channel is fixed at opening time, and browsing always starts at the root.
        fileChannel = myChannelId()
        _currentFilePath.value = "/"
        _fileManagerOpen.value = true
        refreshFileList()
    }

    fun closeFileManager() {
        _fileManagerOpen.value = false
    }

    fun refreshFileList() {
        // Loading is set to true right away; fetchFileList sets it back to false once the listing
        // arrives.
        _fileManagerLoading.value = true
        launchWith { fetchFileList(this, it, fileChannel) }
    }

    fun navigateToFolder(name: String) {
        _currentFilePath.value = joinPath(_currentFilePath.value, name)
        refreshFileList()
    }

    fun navigateUp() {
        // Drops the last segment: "/a/b" becomes "/a", while "/a" and "/" both become "/" through
        // ifEmpty.
        _currentFilePath.value = _currentFilePath.value.substringBeforeLast('/').ifEmpty { "/" }
        refreshFileList()
    }

    fun downloadFileFromManager(name: String) = launchWith { client ->
        client.downloadFile(fileChannel, joinPath(_currentFilePath.value, name))?.let {
            saveToDownloads(app, name, it)
            showFileSavedToast(app, name)
        }
    }

    // The listing is reloaded only when the server reports success. Renaming and creating a folder
    // follow the same pattern.
    fun deleteFileInChannel(path: String) = launchWith { if (it.deleteFile(fileChannel, path)) refreshFileList() }

    fun renameFileInChannel(oldPath: String, newPath: String) =
        launchWith { if (it.renameFile(fileChannel, oldPath, newPath)) refreshFileList() }

    fun createDirectoryInChannel(path: String) = launchWith { if (it.createDirectory(fileChannel, path)) refreshFileList() }

    fun uploadFileToChannel(remotePath: String, data: ByteArray) =
        launchWith { dev.calmerio.viewmodel.uploadFileToChannel(this, it, fileChannel, remotePath, data) }

    fun uploadAndSendFile(fileName: String, data: ByteArray, isPrivate: Boolean, privateClientId: Int?) =
        launchWith { dev.calmerio.viewmodel.uploadAndSendFile(fileName, it, myChannelId(), data, this, isPrivate, privateClientId) }

    /** Sends a `ts3file://` link to a file of the file manager's channel, to the channel or to one user. */
    fun shareFile(userId: Int?, remotePath: String, fileSize: Long) {
        val addr = serverAddress ?: return
        // Host and port are split at the first colon, with 9987 as the default port. For example,
        // "/docs/a b.txt" on "h:1234" gives path "/docs/" (slashes kept) and filename "a%20b.txt".
        // The time is in seconds.
        val link = "ts3file://${addr.substringBefore(':')}?port=${addr.substringAfter(':', "9987")}&channel=$fileChannel" +
            "&path=${Uri.encode(remotePath.substringBeforeLast('/') + "/", "/")}&filename=${Uri.encode(remotePath.substringAfterLast('/'))}&isDir=0" +
            "&size=$fileSize&fileDateTime=${System.currentTimeMillis() / 1000}"
        if (userId != null) sendPrivateMessage(userId, link) else sendChannelMessage(link)
    }

    fun downloadAttachment(attachment: FileAttachment) = launchWith { client ->
        val data = client.downloadFile(attachment.channelId, joinPath(attachment.dir, attachment.fileName)) ?: return@launchWith
        val uri = saveToDownloads(app, attachment.fileName, data)
        showFileSavedToast(app, attachment.fileName)
        openDownloadedFile(uri, attachment.fileName)
    }

    fun openFileUri(uri: Uri, fileName: String) {
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substringAfterLast('.').lowercase()) ?: "*/*"
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Failures such as no app to handle the type are swallowed silently.
        runCatching { app.startActivity(intent) }
    }
}
