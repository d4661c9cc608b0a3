/*
 * Sets up edge-to-edge Compose content and keeps the screen's view model behind a lazy delegate.
 * The companion gives static access to that model from any code holding the activity.
 */
package su.bravavo.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.currentComposer
import app.vpn.ui.SettingsScreenContent
import app.vpn.ui.SubscriptionViewModel

class MainActivity : ComponentActivity() {
    /** The screen's view model, read through viewModelOf by the screen and its handlers. */
    @JvmField val viewModelLazy: Lazy<SubscriptionViewModel> = viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent, so the content lays out behind the system bars from its first
        // composition.
        enableEdgeToEdge()
        // Variant 1 shows the screen (variant 0, which collects the view model and answers its
        // VPN-permission events) in the app theme.
        setContent { SettingsScreenContent(1, this).invoke(currentComposer, 0) }
    }

    companion object {
        @JvmStatic
        fun viewModelOf(activity: MainActivity): SubscriptionViewModel = activity.viewModelLazy.value
    }
}
