package dev.calmerio.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import dev.calmerio.bridge.TsFileEntry

// Recomposes the dialog with the captured arguments when its scope is invalidated.
class FileManagerDialogRestart(
    private val currentPath: String,
    private val files: List<TsFileEntry>,
    private val canCreateDir: Boolean,
    private val selectedNames: List<String>,
    private val containerColor: Long,
    private val onNavigateToFolder: (String) -> Unit,
    private val onNavigateUp: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onDownload: (String) -> Unit,
    private val onDelete: (String) -> Unit,
    private val onRename: (String, String) -> Unit,
    private val onShare: (Pair<String, Long>) -> Unit,
    private val onCreateFolder: (String, String) -> Unit,
    private val topBarActions: @Composable RowScope.() -> Unit,
    private val onDismiss: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val defaultMask: Int,
) : (Composer?, Int) -> Unit {
  /**
   * Runs again on every invalidation, so it only reads captured values. composer is the composer
   * for this pass and force its fresh change flags.
   */
  override fun invoke(composer: Composer?, force: Int) {
    // The three captured masks pass through unchanged, so parameters first marked as defaulted or
    // unchanged keep that status on each restart. force goes in unchanged.
    FileManagerDialogContent(
        currentPath = currentPath,
        files = files,
        canCreateDir = canCreateDir,
        selectedNames = selectedNames,
        containerColor = containerColor,
        onNavigateToFolder = onNavigateToFolder,
        onNavigateUp = onNavigateUp,
        onRefresh = onRefresh,
        onDownload = onDownload,
        onDelete = onDelete,
        onRename = onRename,
        onShare = onShare,
        onCreateFolder = onCreateFolder,
        topBarActions = topBarActions,
        onDismiss = onDismiss,
        changed = changed,
        changed1 = changed1,
        default = defaultMask,
        composer = composer,
        force = force,
    )
  }
}
