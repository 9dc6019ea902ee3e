/*
 * Shows a folder's entries as a scrolling list under a top bar, with per-row download, share,
 * rename and delete buttons and confirmation dialogs for rename and delete. Everything is composed
 * inside a restart group opened on the given composer. On invalidation the registered
 * FileManagerDialogRestart calls this function again with the same arguments. Rename, delete and
 * share targets are local remembered state. Setting a target opens its dialog or fires the share
 * effect, and clearing it closes the dialog again.
 */
package dev.calmerio.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.calmerio.bridge.TsFileEntry
import dev.calmerio.bridge.joinPath

/**
 * The file list with its top bar and row actions. A plain function that composes through [composer] and
 * registers [FileManagerDialogRestart] to recompose it; the change masks only pass through.
 */
@Suppress("UNCHECKED_CAST")
fun FileManagerDialogContent(
    currentPath: String,
    files: List<TsFileEntry>,
    canCreateDir: Boolean,
    selectedNames: List<String>,
    containerColor: Long,
    onNavigateToFolder: (String) -> Unit,
    onNavigateUp: () -> Unit,
    onRefresh: () -> Unit,
    onDownload: (String) -> Unit,
    onDelete: (String) -> Unit,
    onRename: (String, String) -> Unit,
    onShare: (Pair<String, Long>) -> Unit,
    onCreateFolder: (String, String) -> Unit,
    topBarActions: @Composable RowScope.() -> Unit,
    onDismiss: () -> Unit,
    changed: Int,
    changed1: Int,
    default: Int,
    composer: Composer?,
    force: Int,
) {
    // composer must be non-null, since the !! throws otherwise; the group opened here is closed at
    // the end, after the body has run.
    val restartable = composer!!.startRestartGroup(0x46d10001)
    // The body is invoked below with the restart group's composer and 0 as its change flags, so
    // all of its remembered state lives in this group.
    val body: @Composable () -> Unit = {
        val renameTarget = remember { mutableStateOf<String?>(null) }
        val deleteTarget = remember { mutableStateOf<String?>(null) }
        val shareTarget = remember { mutableStateOf<Pair<String, Long>?>(null) }
        LaunchedEffect(shareTarget.value) {
            // onShare runs from the effect's coroutine, not directly from the button, once the
            // share button has stored a name and size pair in shareTarget.
            shareTarget.value?.let(onShare)
            // Resetting to null matters because state only changes on a different value; without
            // it, sharing the same file twice would set an equal Pair and not restart the effect.
            shareTarget.value = null
        }
        Surface(Modifier.fillMaxSize(), color = Color(containerColor.toULong())) {
            Column {
                // The title box takes all width left over by weight(1f), so the up button stays at
                // the start and the caller's topBarActions stay at the end.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    NavigateUpButton(currentPath, onNavigateUp)
                    Box(Modifier.weight(1f).padding(horizontal = 8.dp)) { CurrentPathTitle(currentPath) }
                    topBarActions()
                }
                LazyColumn {
                    // Each row is built from its index into files; NullContentType returns null
                    // for every entry, so all rows share the default content type.
                    items(files.size, ItemKeyOf({ it.name }, files), ItemContentTypeOf(NullContentType, files)) { i ->
                        val entry = files[i]
                        // Membership is checked by name, so a selected name highlights every entry
                        // that carries it.
                        val highlight = if (entry.name in selectedNames) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent
                        // The click is enabled only when entry.isDirectory, so taps on file rows
                        // do nothing; the handler is OpenFolderAction built from
                        // onNavigateToFolder and the entry.
                        Row(
                            Modifier.fillMaxWidth().background(highlight)
                                .clickable(entry.isDirectory, onClick = OpenFolderAction(onNavigateToFolder, entry)).padding(start = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(if (entry.isDirectory) Icons.Default.Folder else Icons.AutoMirrored.Filled.InsertDriveFile, null)
                            // Files show their raw byte count, for example an entry of 2048 bytes
                            // reads "name (2048 B)"; folders show only the name.
                            Text(if (entry.isDirectory) entry.name else "${entry.name} (${entry.size} B)", Modifier.weight(1f).padding(8.dp))
                            // Download and share exist only for files, while rename and delete
                            // below are offered for both files and folders.
                            if (!entry.isDirectory) {
                                IconButton(DownloadAction(onDownload, entry)) { Icon(Icons.Default.Download, "Download ${entry.name}") }
                                // ShareAction gets the shareTarget state rather than onShare, so
                                // sharing goes through the effect above.
                                IconButton(ShareAction(entry, shareTarget)) { Icon(Icons.Default.Share, "Share ${entry.name}") }
                            }
                            // A non-null renameTarget opens the rename dialog further down;
                            // deleteTarget does the same for the delete dialog.
                            IconButton(RenameAction(entry, renameTarget)) { Icon(Icons.Default.Edit, "Rename ${entry.name}") }
                            IconButton(DeleteAction(entry, deleteTarget)) { Icon(Icons.Default.Delete, "Delete ${entry.name}") }
                        }
                    }
                }
            }
        }
        renameTarget.value?.let { old ->
            var name by remember(old) { mutableStateOf(old) }
            // The text field's state is remembered with old as its key, so opening the dialog for
            // another entry resets the field to that entry's name.
            AlertDialog(
                onDismissRequest = { renameTarget.value = null },
                confirmButton = {
                    TextButton({
                        // Both old and new names are joined to currentPath, so a rename through
                        // this dialog stays within the folder being shown.
                        onRename(joinPath(currentPath, old), joinPath(currentPath, name))
                        // Clearing the target is what closes the dialog; dismissing it does the
                        // same without renaming.
                        renameTarget.value = null
                    }) { Text("Rename") }
                },
                text = { OutlinedTextField(name, { name = it }, label = { Text("New name") }) },
            )
        }
        deleteTarget.value?.let { name ->
            AlertDialog(
                onDismissRequest = { deleteTarget.value = null },
                confirmButton = {
                    TextButton({
                        // The delete callback gets the full joined path, not the bare name shown
                        // in the prompt.
                        onDelete(joinPath(currentPath, name))
                        deleteTarget.value = null
                    }) { Text("Delete") }
                },
                text = { Text("Delete $name?") },
            )
        }
    }
    (body as (Composer, Int) -> Unit)(restartable, 0)
    // endRestartGroup gives a scope only when this group can be restarted; that scope then keeps
    // every argument in FileManagerDialogRestart, so a later invalidation reruns this function
    // with the same arguments.
    restartable.endRestartGroup()?.updateScope(FileManagerDialogRestart(currentPath, files, canCreateDir, selectedNames,
        containerColor, onNavigateToFolder, onNavigateUp, onRefresh, onDownload, onDelete, onRename, onShare, onCreateFolder,
        topBarActions, onDismiss, changed, changed1, default))
}
