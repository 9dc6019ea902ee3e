/*
 * Holds the connection screen's form, the bookmark list and the browse and connect progress as
 * state flows. browseChannels fetches channel paths for the current address on the IO dispatcher.
 * connect starts the foreground connection service with the form values and waits for a final
 * client state. Bookmarks go through BookmarkStore, and editingIndex tells save whether to replace
 * one or add one.
 */
package dev.calmerio.viewmodel

import android.app.Application
import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.calmerio.bridge.TsClient
import dev.calmerio.service.TsConnectionService
import dev.calmerio.service.withTsService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The connection screen: the manual connection form, browsing channels, bookmarks. */
class ConnectionViewModel(app: Application) : AndroidViewModel(app) {
    val address = MutableStateFlow("")
    val nickname = MutableStateFlow("")
    val password = MutableStateFlow("")
    val channel = MutableStateFlow("")
    val isConnecting = MutableStateFlow(false)
    val isBrowsing = MutableStateFlow(false)
    val browsedChannels = MutableStateFlow<List<String>?>(null)
    /**
     * -1 means no bookmark is being edited, so a save appends.
     */
    val editingIndex = MutableStateFlow(-1)
    val bookmarkStore = BookmarkStore(app)
    /**
     * Loaded once at construction; reloadBookmarks reads the store again.
     */
    val bookmarks = MutableStateFlow(bookmarkStore.load())
    val iconCache = IconCache(app)

    fun browseChannels() {
        // Set before the launch so the flag is already up when this call returns.
        isBrowsing.value = true
        viewModelScope.launch {
            try {
                // A successful browse sets browsedChannels, which opens the channel picker.
                browsedChannels.value = withContext(Dispatchers.IO) { TsClient.browse(address.value) }
            } catch (e: Exception) {
                Toast.makeText(getApplication(), "Browse failed: ${e.message}", Toast.LENGTH_LONG).show()
            }
            // Cleared after both success and failure, since every Exception is caught above.
            isBrowsing.value = false
        }
    }

    /** Starts the service, which connects; [onConnected] runs once it is connected. */
    fun connect(onConnected: () -> Unit) {
        val app = getApplication<Application>()
        isConnecting.value = true
        // The service receives the form fields as intent extras and does the connecting itself.
        app.startForegroundService(Intent(app, TsConnectionService::class.java).putExtra("address", address.value)
            .putExtra("nickname", nickname.value).putExtra("password", password.value).putExtra("channel", channel.value))
        viewModelScope.launch {
            // Waits until the client state reaches at least 2, but only exactly 2 calls
            // onConnected; any higher state ends the wait without navigating.
            if (app.withTsService { s -> s.tsClient.state.first { it >= 2 } } == 2) onConnected()
            // Reset whatever the outcome, which re-enables the bookmark taps.
            isConnecting.value = false
        }
    }

    fun saveBookmark() {
        // Saving with the current editingIndex either replaces that bookmark or appends; the
        // returned list becomes the shown list.
        bookmarks.value = bookmarkStore.save(editingIndex.value, Bookmark(address.value, nickname.value, password.value, channel.value))
        editingIndex.value = -1
    }

    /** Fills the form from a bookmark; editing it when [index] >= 0. */
    fun fill(bookmark: Bookmark, index: Int = -1) {
        address.value = bookmark.address
        nickname.value = bookmark.nickname
        password.value = bookmark.password
        channel.value = bookmark.channel
        // With the default -1, a later save appends rather than overwriting.
        editingIndex.value = index
    }

    fun reloadBookmarks() {
        bookmarks.value = bookmarkStore.load()
    }
}
