/*
 * Click handler that sets the pending share target to the entry's name paired with its size.
 */
package dev.calmerio.ui.component

import androidx.compose.runtime.MutableState
import dev.calmerio.bridge.TsFileEntry

internal class ShareAction(
    private val entry: TsFileEntry,
    private val shareTarget: MutableState<Pair<String, Long>?>,
) : () -> Unit {
  override fun invoke() {
    shareTarget.value = Pair(entry.name, entry.size)
  }
}
