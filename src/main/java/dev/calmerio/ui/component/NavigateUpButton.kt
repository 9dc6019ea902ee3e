/*
 * Shows a back-arrow button that calls onNavigateUp, but only when the path is not the root.
 */
package dev.calmerio.ui.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun NavigateUpButton(currentPath: String, onNavigateUp: () -> Unit) {
  // At "/" there is nothing above, so no button is drawn.
  if (currentPath != "/") {
    IconButton(onClick = onNavigateUp) {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Up")
    }
  }
}
