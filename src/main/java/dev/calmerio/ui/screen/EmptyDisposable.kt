/*
 * Supplies a single DisposableEffectResult whose dispose call does nothing.
 */
package dev.calmerio.ui.screen

import androidx.compose.runtime.DisposableEffectResult

object EmptyDisposable : DisposableEffectResult {
    override fun dispose() {}
}
