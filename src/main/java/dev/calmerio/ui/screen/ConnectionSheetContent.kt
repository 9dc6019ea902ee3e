/*
 * Renders the body of a bottom sheet where a server connection is entered, or a saved bookmark is
 * edited, as a class that can stand in for a composable lambda. The text fields show only the
 * values in the State parameters, and each keystroke is written to the matching field on the view
 * model. Both action buttons close the sheet the same way: they hide the SheetState in the given
 * coroutine scope, then clear the shared visibility flag. isConnecting is a plain Boolean fixed at
 * construction, so the enabled states change only when a new instance is built.
 */
package dev.calmerio.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import dev.calmerio.han.R
import dev.calmerio.viewmodel.ConnectionViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConnectionSheetContent(
    private val editingIndex: State<Int>,
    private val isConnecting: Boolean,
    private val viewModel: ConnectionViewModel,
    private val addressState: State<String>,
    private val nicknameState: State<String>,
    private val passwordState: State<String>,
    private val channelState: State<String>,
    private val isBrowsingState: State<Boolean>,
    private val scope: CoroutineScope,
    private val sheetState: SheetState,
    private val onConnected: () -> Unit,
    private val showBottomSheetState: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(sheetScope: ColumnScope) {
        // Brings the receiver passed in as a parameter back into scope, matching how a lambda with
        // a ColumnScope receiver would run.
        with(sheetScope) {
            // A non-negative index means an existing bookmark is being edited
            val isEditing = editingIndex.value >= 0
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The title switches between the edit and manual-connection strings using the same
                // editing check as the save button.
                Text(
                    text = stringResource(if (isEditing) R.string.edit_bookmark else R.string.manual_connection),
                    style = MaterialTheme.typography.titleLarge,
                )
                // The placeholder shows the expected address shape: a host, an optional port, and
                // an optional virtual port after it. Like every field here, it is locked while a
                // connection is in progress.
                OutlinedTextField(
                    value = addressState.value,
                    onValueChange = { viewModel.address.value = it },
                    label = { Text("Server Address") },
                    placeholder = { Text("host[:port[:virtual_port]]") },
                    singleLine = true,
                    enabled = !isConnecting,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = nicknameState.value,
                    onValueChange = { viewModel.nickname.value = it },
                    label = { Text("Nickname") },
                    singleLine = true,
                    enabled = !isConnecting,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = passwordState.value,
                    onValueChange = { viewModel.password.value = it },
                    label = { Text("Server Password") },
                    singleLine = true,
                    enabled = !isConnecting,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = channelState.value,
                    onValueChange = { viewModel.channel.value = it },
                    label = { Text("Channel") },
                    placeholder = { Text("Channel Name or Path/to/Channel") },
                    singleLine = true,
                    enabled = !isConnecting,
                    modifier = Modifier.fillMaxWidth(),
                    trailingIcon = {
                        TextButton(
                            onClick = viewModel::browseChannels,
                            enabled = !isConnecting && !isBrowsingState.value,
                        ) { Text("Browse") }
                    },
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The hide runs in a coroutine because SheetState.hide suspends until the
                    // closing animation ends. connect is called right away, without waiting for
                    // that animation.
                    Button(
                        onClick = {
                            scope.launch {
                                sheetState.hide()
                                // The flag is cleared only after hide returns, so the sheet
                                // animates out before it is removed from composition.
                                showBottomSheetState.value = false
                            }
                            viewModel.connect(onConnected)
                        },
                        enabled = !isConnecting,
                        modifier = Modifier.weight(1f),
                    ) {
                        Icon(Icons.Default.Wifi, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(4.dp))
                        Text(if (isConnecting) "Please wait" else "Connect")
                    }
                    // The bookmark is saved before the sheet starts to close, so the save call
                    // reads the field values while they are still unchanged.
                    FilledTonalButton(
                        onClick = {
                            viewModel.saveBookmark()
                            scope.launch {
                                sheetState.hide()
                                showBottomSheetState.value = false
                            }
                        },
                    ) {
                        Icon(Icons.Default.Star, contentDescription = null)
                        Spacer(Modifier.width(4.dp))
                        // Shows Save when editing an existing bookmark and Add bookmark otherwise;
                        // the click handler calls saveBookmark in both cases.
                        Text(if (isEditing) stringResource(R.string.save) else stringResource(R.string.add_bookmark))
                    }
                }
                // Leaves extra room below the buttons, on top of the navigation bar padding set on
                // the column.
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}
