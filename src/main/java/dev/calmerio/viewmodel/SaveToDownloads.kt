package dev.calmerio.viewmodel

import android.app.Application
import android.widget.Toast
import dev.calmerio.han.R

/**
 * Takes the Application context, so no Activity reference is needed.
 */
internal fun showFileSavedToast(ctx: Application, fileName: String) {
    Toast.makeText(ctx, ctx.getString(R.string.file_saved, fileName), Toast.LENGTH_SHORT).show()
}
