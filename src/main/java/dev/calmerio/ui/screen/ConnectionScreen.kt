/*
 * Shows the saved server bookmarks and connects when one is tapped. Through a bottom sheet it also
 * edits a bookmark or enters a manual connection. A dialog lists browsed channels. All form
 * fields, the bookmark list and the connect and browse flags live in ConnectionViewModel as state
 * flows, which this screen collects and writes back. A bookmark is first copied into the form with
 * fill, and connect then reads the form, so the two calls must happen in that order.
 */
package dev.calmerio.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.calmerio.han.R
import dev.calmerio.viewmodel.ConnectionViewModel

@Composable
fun ConnectionScreen(viewModel: ConnectionViewModel = viewModel(), onConnected: () -> Unit) {
    val showSheet = remember { mutableStateOf(false) }
    // skipPartiallyExpanded makes the sheet open fully rather than stopping at half height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val bookmarks by viewModel.bookmarks.collectAsState()
    val isConnecting by viewModel.isConnecting.collectAsState()
    val browsed by viewModel.browsedChannels.collectAsState()
    // Keyed on Unit, so the store is read again only when this screen enters composition.
    LaunchedEffect(Unit) { viewModel.reloadBookmarks() }
    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.app_name)) }) },
        floatingActionButton = {
            ExtendedFloatingActionButton({
                // An index of -1 makes BookmarkStore.save append a new bookmark instead of
                // replacing one.
                viewModel.editingIndex.value = -1
                showSheet.value = true
            }) { Text(stringResource(R.string.manual_connection)) }
        },
    ) { padding ->
        LazyColumn(Modifier.padding(padding)) {
            // The list index is what the edit button passes on, so a save replaces the bookmark at
            // that position.
            itemsIndexed(bookmarks) { index, bookmark ->
                ListItem(
                    headlineContent = { Text(bookmark.name) },
                    supportingContent = { Text(bookmark.address) },
                    leadingContent = {
                        remember(bookmark.iconId) { viewModel.iconCache.get(bookmark.iconId) }
                            ?.let { Image(it, "${bookmark.name} icon", Modifier.size(24.dp)) }
                    },
                    trailingContent = {
                        IconButton({
                            // Passing the index marks the form as editing this bookmark, so saving
                            // the sheet overwrites it.
                            viewModel.fill(bookmark, index)
                            showSheet.value = true
                        }) { Icon(Icons.Default.Edit, "Edit ${bookmark.name}") }
                    },
                    modifier = Modifier.clickable(enabled = !isConnecting) {
                        // fill without an index resets editingIndex to -1; connect then reads the
                        // form it has just filled.
                        viewModel.fill(bookmark)
                        viewModel.connect(onConnected)
                    },
                )
            }
        }
    }
    if (showSheet.value) {
        // Each form field is passed as collected State together with showSheet, which the sheet
        // content can clear to close itself.
        val content = ConnectionSheetContent(viewModel.editingIndex.collectAsState(), isConnecting, viewModel,
            viewModel.address.collectAsState(), viewModel.nickname.collectAsState(), viewModel.password.collectAsState(),
            viewModel.channel.collectAsState(), viewModel.isBrowsing.collectAsState(), scope, sheetState, onConnected, showSheet)
        // The content is called with the sheet's own scope as its receiver.
        ModalBottomSheet(onDismissRequest = { showSheet.value = false }, sheetState = sheetState) { content(this) }
    }
    // A non-null list of browsed channels opens this dialog; setting it back to null closes it.
    browsed?.let { paths ->
        AlertDialog(
            onDismissRequest = { viewModel.browsedChannels.value = null },
            confirmButton = {},
            title = { Text("Channels") },
            text = {
                Column {
                    paths.forEach { path ->
                        TextButton({
                            // Picking a path writes it into the form's channel field and closes
                            // the dialog; the empty confirm button means only a pick or a dismiss
                            // closes it.
                            viewModel.channel.value = path
                            viewModel.browsedChannels.value = null
                        }) { Text(path) }
                    }
                }
            },
        )
    }
}
