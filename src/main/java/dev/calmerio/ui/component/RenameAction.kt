/*
 * Click handler that stores the entry's name as the pending rename target; it renames nothing
 * itself.
 */
package dev.calmerio.ui.component

import androidx.compose.runtime.MutableState
import dev.calmerio.bridge.TsFileEntry

internal class RenameAction(
    private val entry: TsFileEntry,
    private val renameTarget: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    renameTarget.value = entry.name
  }
}
