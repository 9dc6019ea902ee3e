package dev.calmerio.viewmodel

import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that shows command errors as Toasts on the main thread.
 */
internal class CommandErrorCollector(
    private val model: ServerViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // A Toast must be created and shown on the main thread; emit suspends until show() has
        // been called.
        withContext(Dispatchers.Main) {
            Toast.makeText(model.getApplication(), value, Toast.LENGTH_SHORT).show()
        }
    }
}
