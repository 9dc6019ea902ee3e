package dev.calmerio.service

import android.widget.Toast

/**
 * Surfaces a connect-time exception as a long toast.
 */
internal suspend fun TsConnectionService.showConnectFailure(e: Exception) {
  // A null message prints as "null"; call on the main thread, because Toast needs a Looper.
  Toast.makeText(applicationContext, "Connection failed: ${e.message}", Toast.LENGTH_LONG).show()
}
