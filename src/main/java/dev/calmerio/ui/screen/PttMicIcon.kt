/*
 * Draws a microphone icon for push-to-talk mode: while the flag is on it shows a crossed-out mic
 * in the theme's error color, otherwise a plain mic in the primary color.
 */
package dev.calmerio.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import dev.calmerio.han.R

@Composable
fun PttMicIcon(isPttMode: State<Boolean>) {
    val icon = if (isPttMode.value) {
        Icons.Default.MicOff
    } else {
        Icons.Default.Mic
    }
    // The content description follows the same flag, choosing one of two string resources.
    val desc = if (isPttMode.value) stringResource(R.string.unmute_mic) else stringResource(R.string.mute_mic)
    val color = if (isPttMode.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    Icon(icon, desc, tint = color)
}
