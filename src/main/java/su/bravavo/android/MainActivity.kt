package su.bravavo.android

import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import app.vpn.ui.SubscriptionViewModel

class MainActivity : ComponentActivity() {
    /** The screen's view model, read through viewModelOf by the screen and its handlers. */
    @JvmField val viewModelLazy: Lazy<SubscriptionViewModel> = viewModels()

    companion object {
        @JvmStatic
        fun viewModelOf(activity: MainActivity): SubscriptionViewModel = activity.viewModelLazy.value
    }
}
