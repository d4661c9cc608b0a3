/*
 * Holds one immutable snapshot of everything the VPN screen shows. Every field has a default, so a
 * bare instance is the empty state, which DeleteConfigJob builds when it resets.
 */
package app.vpn.ui

import app.bravavo.ConnectionState
import app.bravavo.DeviceAccess
import app.bravavo.StoredConfig
import app.bravavo.TrafficSnapshot

data class BravaVoUiState(
    val config: StoredConfig = StoredConfig(),
    val linkInput: String = "",
    val engineStatus: ConnectionState = ConnectionState.Disconnected,
    val traffic: TrafficSnapshot = TrafficSnapshot(0L, 0L, 0L, 31),
    val access: DeviceAccess? = null,
    val message: String = "",
    val isBusy: Boolean = false,
    val settingsOpen: Boolean = false,
    val isConfigLoaded: Boolean = false,
    val isEditingConfig: Boolean = false,
)
