/*
 * Saves downloaded bytes to the public Downloads folder and returns the file as a FileProvider
 * content URI; a short toast names the saved file.
 */
package dev.calmerio.viewmodel

import android.app.Application
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.core.content.FileProvider
import dev.calmerio.han.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal fun showFileSavedToast(ctx: Application, fileName: String) {
    Toast.makeText(ctx, ctx.getString(R.string.file_saved, fileName), Toast.LENGTH_SHORT).show()
}

/** Writes the file to the Downloads folder; the content URI lets other apps open it. */
internal suspend fun saveToDownloads(ctx: Application, fileName: String, data: ByteArray): Uri {
    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    val file = File(dir, fileName)
    // Creating the folder and writing run on the IO dispatcher. An existing file with the same
    // name is overwritten.
    withContext(Dispatchers.IO) {
        dir.mkdirs()
        file.writeBytes(data)
    }
    return FileProvider.getUriForFile(ctx, "dev.calmerio.han.files", file)
}
