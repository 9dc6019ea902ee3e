package dev.calmerio.viewmodel

import android.net.Uri

/**
 * Open a downloaded file from its URI.
 */
internal fun ServerViewModel.openDownloadedFile(dlUri: Uri, fileName: String) {
    // No checks here; the URI and name go to openFileUri unchanged.
    openFileUri(dlUri, fileName)
}
