package app.vpn.ui

import androidx.compose.runtime.MutableState
import android.content.Context
import android.os.Build
import su.bravavo.android.MainActivity
import su.bravavo.android.quicksettings.QuickSettingsTilePrompter
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body. It requests notification permission, offers the quick settings tile, then
 * collects service events with a VpnPermissionEventCollector.
 */
class NotificationPermissionRequester(
    @JvmField val context: Context,
    @JvmField val notifier: ActivityResultLauncher<String>,
    @JvmField val activity: MainActivity,
    @JvmField val tileState: ActivityResultLauncher<Intent>,
    @JvmField val dismissedState: MutableState<Any?>,
    completion: Any?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. 0 is PERMISSION_GRANTED, so
        // the request is made only when the permission is not granted.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != 0
        ) {
            notifier.launch("android.permission.POST_NOTIFICATIONS")
        }
        QuickSettingsTilePrompter.maybeRequestAddTile(activity)
        val viewModel = MainActivity.viewModelOf(activity)
        val collector = VpnPermissionEventCollector(context, tileState, activity, dismissedState)
        // Collecting never completes normally
        viewModel.events.collect(collector)
    }
}
