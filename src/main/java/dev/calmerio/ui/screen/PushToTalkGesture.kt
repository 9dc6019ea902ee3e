/*
 * Turns holding a pointer into push-to-talk: a press sets the pressed flag and turns talking on,
 * and after release or a cancelled gesture both are turned off in reverse order.
 */
package dev.calmerio.ui.screen

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import dev.calmerio.viewmodel.ServerViewModel

internal suspend fun PointerInputScope.pushToTalkGesture(
   viewModel: ServerViewModel,
   isPressed: MutableState<Boolean>
) {
   detectTapGestures(
       onPress = {
           isPressed.value = true
           viewModel.setPushToTalk(true)
           tryAwaitRelease()
           viewModel.setPushToTalk(false)
           isPressed.value = false
       }
   )
}
