/*
 * Click handler that passes the entry's name to the folder navigation callback.
 */
package dev.calmerio.ui.component

import dev.calmerio.bridge.TsFileEntry

internal class OpenFolderAction(
    private val onNavigateToFolder: (String) -> Unit,
    private val entry: TsFileEntry,
) : () -> Unit {
  override fun invoke() {
    onNavigateToFolder(entry.name)
  }
}
