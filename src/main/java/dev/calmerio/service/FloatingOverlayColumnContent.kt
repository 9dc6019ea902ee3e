/*
 * Lays out the expanded floating overlay card as one column: a draggable header with a connection
 * dot, the channel name and a collapse button, a scrolling user list in the middle, and a footer
 * with mic, output and close buttons. It keeps no state of its own. Connection, channel, user and
 * mute values all come in as parameters, and each button only calls the callback it was given, so
 * the caller owns the expand and mute state. Drag deltas from the header go straight to onDrag for
 * the caller to apply.
 */
package dev.calmerio.service

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.tslib.User

/** Content of the floating overlay card: title bar, user list and control buttons. */
@Composable
internal fun ColumnScope.FloatingOverlayColumnContent(
  onDrag: (Float, Float) -> Unit,
  surfaceMutedTransparent: Color,
  activeUsers: List<User>,
  myId: Int?,
  isLocalVoiceActive: Boolean,
  service: TsConnectionService,
  activeSpeakerName: String?,
  connected: Boolean,
  channelName: String?,
  onToggleExpand: () -> Unit,
  onToggleMic: () -> Unit,
  isMicMuted: Boolean,
  onToggleOutput: () -> Unit,
  isOutputMuted: Boolean,
  onClose: () -> Unit,
) {
  Column(
    modifier = Modifier.fillMaxSize().padding(12.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Draggable title bar
    Row(
      Modifier.fillMaxWidth()
        .pointerInput(Unit) {
          // detectDragGestures gives the change since the last pointer event, not a running total,
          // so onDrag gets small increments that the caller must add up. Consuming each change
          // stops the same movement from also reaching other pointer handlers. Only the header row
          // has this modifier, so a drag that starts in the list or the footer does not move the
          // card.
          detectDragGestures { change, dragAmount ->
            change.consume()
            onDrag(dragAmount.x, dragAmount.y)
          }
        }
        .padding(bottom = 8.dp),
      Arrangement.Start,
      Alignment.CenterVertically,
    ) {
      // The status dot has two colors: green when connected is true, red otherwise.
      Box(
        Modifier.size(10.dp)
          .background(if (connected) Color(0xFF4CAF50) else Color(0xFFF44336), CircleShape)
      )
      Spacer(Modifier.width(8.dp))
      // A null channelName shows as "Offline". weight(1f) gives the title whatever width the dot
      // and button leave, so a long name is cut with an ellipsis instead of pushing the collapse
      // button off the row.
      Text(
        text = channelName ?: "Offline",
        modifier = Modifier.weight(1f),
        color = Color.White,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.titleMedium
      )
      // The icon is always the up arrow, and tapping it only calls onToggleExpand.
      IconButton(
        onClick = onToggleExpand,
        modifier = Modifier.size(28.dp),
        content = { Icon(Icons.Default.KeyboardArrowUp, contentDescription = null, tint = Color.White) }
      )
    }
    Divider(thickness = 1.dp, color = surfaceMutedTransparent)

    // weight(1f) gives the list all the height left after the header, the footer and both
    // dividers. The footer therefore stays at the bottom, and extra users scroll inside the list.
    LazyColumn(
      modifier = Modifier.weight(1f).fillMaxWidth().padding(vertical = 8.dp),
    ) {
      // Rows are keyed by user id (OverlayUserItems).
      OverlayUserItems(activeUsers, myId, isLocalVoiceActive, service, activeSpeakerName)
    }

    Divider(thickness = 1.dp, color = surfaceMutedTransparent)
    // Footer Control Panel
    Row(
      Modifier.fillMaxWidth().padding(top = 8.dp),
      horizontalArrangement = Arrangement.SpaceEvenly,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // A muted mic shows two ways: the MicOff icon and a red background at alpha 0x66, about 40
      // percent.
      IconButton(
        onClick = onToggleMic,
        modifier = Modifier.background(if (isMicMuted) Color(0x66F44336) else surfaceMutedTransparent, CircleShape),
        content = {
          Icon(
            if (isMicMuted) Icons.Default.MicOff else Icons.Default.Mic,
            contentDescription = null,
            tint = Color.White
          )
        }
      )
      // Works the same way as the mic button, driven by isOutputMuted and onToggleOutput.
      IconButton(
        onClick = onToggleOutput,
        modifier = Modifier.background(if (isOutputMuted) Color(0x66F44336) else surfaceMutedTransparent, CircleShape),
        content = {
          Icon(
            if (isOutputMuted) Icons.Default.VolumeOff else Icons.Default.VolumeUp,
            contentDescription = null,
            tint = Color.White
          )
        }
      )
      // Close has no state of its own; it always uses the plain muted background and only calls
      // onClose.
      IconButton(
        onClick = onClose,
        modifier = Modifier.background(surfaceMutedTransparent, CircleShape),
        content = { Icon(Icons.Default.Close, contentDescription = null, tint = Color.White) }
      )
    }
  }
}
