/*
 * Flattens the channel hierarchy into rows tagged with a depth and shows them in one lazy list,
 * indented 16 dp per level. Channel rows report clicks by channel id. User rows show an avatar, a
 * status icon and whisper and mute buttons, whose callbacks go to the caller. The whisper
 * highlight reads WhisperManager directly, while mute state comes from mutedUserIds.
 */
package dev.calmerio.ui.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.HeadsetOff
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import dev.calmerio.service.WhisperManager
import dev.tslib.Channel
import dev.tslib.User

/** Channels nested by parent, each followed by its users. */
@Composable
fun ChannelTree(
    channels: List<Channel>,
    users: List<User>,
    onChannelClick: (Long) -> Unit,
    onUserClick: (User) -> Unit,
    onToggleMute: (User) -> Unit,
    mutedUserIds: Set<Int>,
    channelIcons: Map<Long, ImageBitmap>,
    userAvatars: Map<String, ImageBitmap>,
    onToggleWhisper: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Rows come in depth-first order: each channel, then its users one level deeper, then its
    // subchannels. With channel A under 0, channel B under A and user u in A, the rows are A at 0,
    // u at 1 and B at 1. Channels whose parent chain never reaches id 0 are left out.
    val rows = buildList {
        fun addChildren(parentId: Long, depth: Int) {
            channels.filter { it.parentId == parentId }.forEach { channel ->
                add(channel to depth)
                // Each channel scans the whole user list and channel list, so the work grows with
                // channels times users.
                users.filter { it.channelId == channel.id }.forEach { add(it to depth + 1) }
                addChildren(channel.id, depth + 1)
            }
        }
        addChildren(0, 0)
    }
    LazyColumn(modifier) {
        // Each pair is split into the row item and its depth; depth 2 indents the row by 32 dp.
        items(rows) { (item, depth) ->
            val rowModifier = Modifier.fillMaxWidth().padding(start = (depth * 16).dp)
            if (item is Channel) {
                Row(rowModifier.clickable { onChannelClick(item.id) }.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    val icon = channelIcons[item.id]
                    // A downloaded icon stored under the channel id replaces the generic forum
                    // icon.
                    if (icon != null) Image(icon, "${item.name} icon", Modifier.size(20.dp)) else Icon(Icons.Default.Forum, null, Modifier.size(20.dp))
                    Text(item.name, Modifier.padding(start = 8.dp), style = MaterialTheme.typography.titleSmall)
                }
            } else if (item is User) {
                UserRow(item, item.id in mutedUserIds, userAvatars[item.uid], rowModifier.clickable { onUserClick(item) }, onToggleMute, onToggleWhisper)
            }
        }
    }
}

@Composable
private fun UserRow(user: User, muted: Boolean, avatar: ImageBitmap?, modifier: Modifier, onToggleMute: (User) -> Unit, onToggleWhisper: (Int) -> Unit) {
    // The first match wins: a locally muted user shows as muted even while talking; next come
    // talking, mic off and sound off. The silent case reuses the mic icon without the green tint.
    val (status, label) = when {
        muted -> Icons.AutoMirrored.Filled.VolumeOff to "muted"
        user.isTalking -> Icons.Default.Mic to "talking"
        user.isInputMuted -> Icons.Default.MicOff to "microphone off"
        user.isOutputMuted -> Icons.Default.HeadsetOff to "sound off"
        else -> Icons.Default.Mic to "silent"
    }
    Row(modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (avatar != null) {
            Image(avatar, "${user.nickname} avatar", Modifier.size(24.dp).clip(CircleShape))
        } else {
            Icon(Icons.Default.Person, null, Modifier.size(24.dp))
        }
        Text(user.nickname, Modifier.padding(start = 8.dp).weight(1f))
        Icon(status, "${user.nickname} $label", tint = if (user.isTalking) Color(0xFF2E7D32) else LocalContentColor.current)
        // Reading the snapshot list here recomposes the row whenever any toggle changes the
        // targets.
        val whispered = user.id in WhisperManager.targets
        IconButton({ onToggleWhisper(user.id) }) {
            Icon(Icons.Default.RecordVoiceOver, "Whisper to ${user.nickname}",
                tint = if (whispered) MaterialTheme.colorScheme.tertiary else LocalContentColor.current.copy(alpha = 0.4f))
        }
        IconButton({ onToggleMute(user) }) {
            // The button shows the action it performs: the speaker icon to unmute, the crossed-out
            // speaker to mute.
            Icon(if (muted) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
                if (muted) "Unmute ${user.nickname}" else "Mute ${user.nickname}")
        }
    }
}
