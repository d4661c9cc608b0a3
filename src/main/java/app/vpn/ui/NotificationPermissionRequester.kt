package app.vpn.ui

import F.d0_2
import android.content.Context
import android.os.Build
import su.bravavo.android.MainActivity
import su.bravavo.android.quicksettings.QuickSettingsTilePrompter

/**
 * Coroutine body. It requests notification permission, offers the quick settings tile, then
 * collects service events with a W1.m_2 collector.
 */
class NotificationPermissionRequester(
    @JvmField val context: Context,
    @JvmField val notifier: c.e_2,
    @JvmField val activity: MainActivity,
    @JvmField val tileState: c.e_2,
    @JvmField val dismissedState: d0_2,
    completion: y1.d_2?
) : A1.j_2(2, completion), (Any?, Any?) -> Any? {
    @JvmField
    var label = 0

    override fun create(obj: Any?, y1: y1.d_2): y1.d_2 =
        NotificationPermissionRequester(context, notifier, activity, tileState, dismissedState, y1)

    /**
     * Starts a fresh copy with the given continuation and always reports suspension to the caller.
     */
    override fun invoke(coroutineScope: Any?, dVar: Any?): Any? {
        (create(coroutineScope, dVar as y1.d_2) as NotificationPermissionRequester).invokeSuspend(Unit)
        return z1.a_2.COROUTINE_SUSPENDED
    }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = z1.a_2.COROUTINE_SUSPENDED
        val state = this.label
        // Label 0 is the first run and 1 is a resume after collection started. Any other value
        // throws.
        if (state != 0) {
            if (state != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            a.a_2.h0(result)
            // Collecting never completes normally
            throw S1.q_2()
        }
        a.a_2.h0(result)
        // POST_NOTIFICATIONS is a runtime permission only from API 33. 0 is PERMISSION_GRANTED, so
        // the request is made only when the permission is not granted.
        if (Build.VERSION.SDK_INT >= 33 &&
            J1.a_2.r(context, "android.permission.POST_NOTIFICATIONS") != 0
        ) {
            notifier.R("android.permission.POST_NOTIFICATIONS")
        }
        QuickSettingsTilePrompter.maybeRequestAddTile(activity)
        val viewModel = MainActivity.viewModelOf(activity)
        val collector = W1.m_2(context, tileState, activity, dismissedState, 2)
        // Set before collecting so a resume takes the label 1 path.
        this.label = 1
        viewModel.service.events.j(collector, this)
        return suspended
    }
}
