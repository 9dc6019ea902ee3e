/*
 * Shows the current path as one line of small title text, cutting a long path off with an ellipsis
 * at its end.
 */
package dev.calmerio.ui.component

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

@Composable
internal fun CurrentPathTitle(currentPath: String) {
  Text(
      text = currentPath,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
      style = MaterialTheme.typography.titleSmall,
  )
}
