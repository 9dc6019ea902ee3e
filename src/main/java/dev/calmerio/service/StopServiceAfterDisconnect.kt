/*
 * Removes the foreground notification and its ongoing state, then stops the service.
 */
package dev.calmerio.service

import android.app.Service.STOP_FOREGROUND_REMOVE

internal suspend fun TsConnectionService.stopServiceAfterDisconnect() {
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
}
