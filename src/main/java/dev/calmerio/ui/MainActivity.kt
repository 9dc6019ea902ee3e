/*
 * Hosts the app's two screens and tells the service whether the activity is visible, which decides
 * whether the overlay shows.
 */
package dev.calmerio.ui

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.calmerio.service.TsConnectionService
import dev.calmerio.ui.screen.ConnectionScreen
import dev.calmerio.ui.screen.ServerScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Asks for microphone and notification permission on every creation; the result callback
        // ignores the outcome.
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
            .launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS))
        setContent {
            MaterialTheme {
                // Each connection gets a fresh server view model.
                var session by rememberSaveable { mutableIntStateOf(0) }
                var connected by rememberSaveable { mutableStateOf(false) }
                if (connected) {
                    // The key changes with session, so each new connection gets a new ViewModel,
                    // and rememberSaveable keeps both values across rotation. Leaving sets
                    // connected to false and shows the connection screen again.
                    ServerScreen(viewModel(key = "server$session")) { connected = false }
                } else {
                    ConnectionScreen {
                        session++
                        connected = true
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart and onStop bracket visibility: the service removes the overlay here and shows it
        // again after onStop.
        TsConnectionService.appVisible.value = true
    }

    override fun onStop() {
        super.onStop()
        TsConnectionService.appVisible.value = false
    }
}
