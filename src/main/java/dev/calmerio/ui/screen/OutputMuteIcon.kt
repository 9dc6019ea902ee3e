/*
 * Draws a headset icon for the output mute flag: when muted it shows the crossed-out headset
 * tinted with the theme's error color, otherwise the plain headset in the primary color.
 */
package dev.calmerio.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.HeadsetOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import dev.calmerio.han.R

@Composable
fun OutputMuteIcon(isOutputMuted: State<Boolean>) {
    // Reading the State value inside the composable makes the icon recompose whenever the flag
    // changes.
    val icon = if (isOutputMuted.value) {
        Icons.Default.HeadsetOff
    } else {
        Icons.Default.Headset
    }
    val desc = if (isOutputMuted.value) stringResource(R.string.notif_unmute) else stringResource(R.string.notif_mute)
    val color = if (isOutputMuted.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    Icon(icon, desc, tint = color)
}
