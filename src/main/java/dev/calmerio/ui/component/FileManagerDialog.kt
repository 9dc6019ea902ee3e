/*
 * Puts a loading bar, a file picker for uploads, a new-folder dialog and a share dialog around the
 * file browser content. Paths sent to the callbacks are built with joinPath from currentPath. The
 * permission bits become flags for the content and the top bar. The sharing state holds the chosen
 * file's name and size until a target is picked or the dialog is dismissed.
 */
package dev.calmerio.ui.component

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import dev.calmerio.bridge.TsFileEntry
import dev.calmerio.bridge.joinPath
import dev.tslib.User

/**
 * Where a shared file goes: the channel, or a private message to one user id.
 */
sealed class ShareTarget {
    object Channel : ShareTarget()
    class PrivateMessage(val userId: Int) : ShareTarget()
}

/** A picked file's display name and bytes. */
internal fun readPicked(context: Context, uri: Uri): Pair<String, ByteArray>? {
    // The display name comes from the content provider, else from the URI's last path segment;
    // with neither, the result is null.
    val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: return null
    // Reads the whole file into memory; null when the stream cannot be opened.
    return context.contentResolver.openInputStream(uri)?.use { name to it.readBytes() }
}

@Composable
fun FileManagerDialog(
    currentPath: String,
    files: List<TsFileEntry>,
    loading: Boolean,
    users: List<User>,
    permissions: Long,
    onNavigateToFolder: (String) -> Unit,
    onNavigateUp: () -> Unit,
    onRefresh: () -> Unit,
    onDownload: (String) -> Unit,
    onDelete: (String) -> Unit,
    onRename: (String, String) -> Unit,
    onCreateDirectory: (String) -> Unit,
    onUpload: (String, ByteArray) -> Unit,
    onShare: (ShareTarget, String, Long) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // A cancelled pick yields a null uri and uploads nothing; a picked file goes into the folder
    // being shown.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { readPicked(context, it) }?.let { (name, data) -> onUpload(joinPath(currentPath, name), data) }
    }
    val showNewFolderDialog = remember { mutableStateOf(false) }
    val sharing = remember { mutableStateOf<Pair<String, Long>?>(null) }
    // permissions is a bit set: bit 0x800 sets canCreateDir and bit 0x40 sets canUpload.
    val canCreateDir = permissions and 0x800L != 0L
    val canUpload = permissions and 0x40L != 0L
    val createFolder = { dir: String, name: String -> onCreateDirectory(joinPath(dir, name)) }
    Column {
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        FileManagerDialogContent(
            currentPath, files, canCreateDir, listOfNotNull(sharing.value?.first), MaterialTheme.colorScheme.surface.value.toLong(),
            onNavigateToFolder, onNavigateUp, onRefresh, onDownload, onDelete, onRename, { sharing.value = it },
            createFolder,
            { TopBarActions(canCreateDir, onRefresh, canUpload, picker, onClose, showNewFolderDialog) },
            onClose, 0, 0, 0, currentComposer, 0,
        )
    }
    if (showNewFolderDialog.value) {
        // The typed name exists only while the dialog is shown, so it starts empty each time the
        // dialog opens.
        var name by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showNewFolderDialog.value = false },
            confirmButton = {
                TextButton({
                    createFolder(currentPath, name)
                    showNewFolderDialog.value = false
                }) { Text("Create") }
            },
            title = { Text("New folder") },
            text = { OutlinedTextField(name, { name = it }, label = { Text("Folder name") }) },
        )
    }
    sharing.value?.let { (name, size) ->
        val share = { target: ShareTarget ->
            onShare(target, joinPath(currentPath, name), size)
            sharing.value = null
        }
        AlertDialog(
            onDismissRequest = { sharing.value = null },
            confirmButton = {},
            title = { Text("Share $name") },
            text = {
                Column {
                    TextButton({ share(ShareTarget.Channel) }) { Text("To the channel") }
                    // One button for each entry in users, each sending a private-message target
                    // with that user's id.
                    users.forEach { TextButton({ share(ShareTarget.PrivateMessage(it.id)) }) { Text("To ${it.nickname}") } }
                }
            },
        )
    }
}
