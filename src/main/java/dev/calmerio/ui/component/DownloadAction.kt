/*
 * Click handler that passes the entry's name to the download callback it holds.
 */
package dev.calmerio.ui.component

import dev.calmerio.bridge.TsFileEntry

internal class DownloadAction(
    private val onDownload: (String) -> Unit,
    private val entry: TsFileEntry,
) : () -> Unit {
  override fun invoke() {
    onDownload(entry.name)
  }
}
