/*
 * Fills a top bar row with icon buttons. New folder and upload appear only when their flags allow
 * it, while refresh and close always appear. The new folder button only sets a flag that the
 * caller owns.
 */
package dev.calmerio.ui.component

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.TopBarActions(
    canCreateDir: Boolean,
    onRefresh: () -> Unit,
    canUpload: Boolean,
    filePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    onDismiss: () -> Unit,
    showNewFolderDialog: MutableState<Boolean>,
) {
  if (canCreateDir) {
    // Setting the shared flag is the whole action; whoever reads showNewFolderDialog decides what
    // to show.
    IconButton(onClick = { showNewFolderDialog.value = true }) {
      Icon(Icons.Default.CreateNewFolder, contentDescription = "New Folder")
    }
  }
  IconButton(onClick = onRefresh) {
    Icon(Icons.Default.Refresh, contentDescription = "Refresh")
  }
  if (canUpload) {
    IconButton(onClick = { filePickerLauncher.launch("*/*") }) {
      Icon(Icons.Default.Upload, contentDescription = "Upload")
    }
  }
  IconButton(onClick = onDismiss) {
    Icon(Icons.Default.Close, contentDescription = "Close")
  }
}
