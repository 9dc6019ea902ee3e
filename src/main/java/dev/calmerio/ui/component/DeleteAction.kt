/*
 * Click handler that stores the entry's name as the pending delete target; it deletes nothing
 * itself.
 */
package dev.calmerio.ui.component

import androidx.compose.runtime.MutableState
import dev.calmerio.bridge.TsFileEntry

internal class DeleteAction(
    private val entry: TsFileEntry,
    private val deleteTarget: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    deleteTarget.value = entry.name
  }
}
