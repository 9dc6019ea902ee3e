/*
 * Adds one overlay row per user to a lazy list. Each row shows a 24 dp avatar circle, ringed while
 * that user is the active speaker, followed by the nickname. Rows are keyed by user id and all use
 * the content type from LazyItemsDefaultContentType. Each row keeps its own avatar state, which
 * speakerAvatarEffect fills from the service's avatar cache and from the active-speaker avatar.
 * The person icon shows until that state holds a bitmap.
 */
package dev.calmerio.service

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.tslib.User

/**
 * Call only inside a lazy list's content block. Two users whose nickname matches activeSpeakerName
 * are both ringed. With myId set and activeSpeakerName null, only the local user's row can be
 * ringed.
 */
internal fun LazyListScope.OverlayUserItems(items: List<User>, myId: Int?, isLocalVoiceActive: Boolean, service: TsConnectionService, activeSpeakerName: String?) {
    // Compose requires keys to be unique, so two users with the same id would fail.
    items(items.size, LazyItemsKeyAt(items) { it.id }, LazyItemsContentTypeAt(items, LazyItemsDefaultContentType)) { index -> val user = items[index]
        // The local user is highlighted while its own voice is active; others are matched by nickname.
        val isActiveSpeaker = when {
            // If myId is null, every row, including the local user's, falls back to nickname
            // matching.
            myId != null && user.id == myId -> isLocalVoiceActive || service.overlayActiveSpeakerId == myId
            else -> user.nickname == activeSpeakerName
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Starts null, so the person icon shows until the avatar loads.
            val avatarState = remember { mutableStateOf<ImageBitmap?>(null) }
            // Keyed on uid, so the avatar load is cancelled and restarted only when the row's uid
            // changes.
            LaunchedEffect(user.uid) {
                // Unless the uid is empty, this does not return by itself; it stops when the row
                // leaves the list or its uid changes.
                speakerAvatarEffect(user, service, avatarState)
            }
            // Inactive rows get a zero-width, transparent border, so only the active speaker shows
            // a ring.
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .border(
                        width = if (isActiveSpeaker) 2.dp else 0.dp,
                        color = if (isActiveSpeaker) Color(0xFF2196F3) else Color.Transparent,
                        shape = CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Reading the state here recomposes the box when the effect stores a bitmap.
                val bitmap = avatarState.value
                if (bitmap != null) {
                    // Crop together with the circle clip fills the 24 dp box without stretching
                    // avatars that are not square.
                    Image(
                        bitmap = bitmap,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize().clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // Fallback while no avatar bitmap is available.
                    Icon(
                        Icons.Default.Person,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Color.White
                    )
                }
            }
            Spacer(modifier = Modifier.width(8.dp))
            // Inactive names use 0xCC alpha, about 80% opaque white. Long names are cut to one
            // line with an ellipsis.
            Text(
                text = user.nickname,
                color = if (isActiveSpeaker) Color.White else Color(0xCCFFFFFF),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
