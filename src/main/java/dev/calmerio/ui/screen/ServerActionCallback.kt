package dev.calmerio.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import dev.calmerio.viewmodel.ServerViewModel

// Deferred call into the server screen's action handler with its captured state.
class ServerActionCallback(
   val text: String,
   val viewModel: ServerViewModel,
   val pmTargetId: MutableState<Int?>,
   val chatTab: MutableIntState,
   val chatOpen: MutableState<Boolean>
) : () -> Any? {
   /**
    * Each call re-runs runServerAction with the same captured values and returns its result
    * unchanged.
    */
   override fun invoke(): Any? {
       return runServerAction(text, viewModel, pmTargetId, chatTab, chatOpen)
   }
}
