package app.vpn.ui

import androidx.compose.runtime.MutableState
import android.Manifest
import android.content.Context
import android.os.Build
import su.bravavo.android.MainActivity
import su.bravavo.android.quicksettings.QuickSettingsTilePrompter
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body. It requests notification permission, offers the quick settings tile, then
 * collects service events with a VpnPermissionEventCollector.
 */
class NotificationPermissionRequester(
    @JvmField val context: Context,
    @JvmField val notificationPermissionLauncher: ActivityResultLauncher<String>,
    @JvmField val activity: MainActivity,
    @JvmField val vpnPermissionLauncher: ActivityResultLauncher<Intent>,
    @JvmField val pendingVpnConfig: MutableState<Any?>,
    completion: Any?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, and the request is made only
        // when the permission is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        QuickSettingsTilePrompter.maybeRequestAddTile(activity)
        val viewModel = MainActivity.viewModelOf(activity)
        val collector = VpnPermissionEventCollector(context, vpnPermissionLauncher, activity, pendingVpnConfig)
        // Collecting never completes normally
        viewModel.events.collect(collector)
    }
}
