/*
 * Draws the power button as a Compose box that hosts a PowerBackdropView, with a painter drawing
 * behind it. The connection state becomes a starting flag, which picks an endless 0-to-1 pulse or
 * a fixed zero, and a content word that goes with enabled to the view's update callback. Clicks
 * pass through ConnectionUi.noRipple.
 */
package helpers

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.viewinterop.AndroidView
import app.bravavo.ConnectionState
import app.pelrerix.PowerBackdropView
import app.serial.CallbackFactory
import app.vpn.ui.ProgressIndicatorPainter
import su.bravavo.android.ui.ConnectionUi

/**
 * The power button: the PowerBackdropView page in a [size] square, a pulse ring while the tunnel is
 * starting or checked, and [onClick] while [enabled].
 */
@Composable
@JvmName("webViewContent")
fun webViewContent(state: ConnectionState, size: Dp, enabled: Boolean, onClick: () -> Unit) {
    val starting = state == ConnectionState.Checking || state == ConnectionState.Connecting || state == ConnectionState.Reconnecting
    // The ring pulses only while the tunnel is starting or checked; otherwise it stays still.
    val pulse: State<Float> = if (starting) {
        // One cycle lasts 1600 ms with linear easing and then restarts from 0, so the value climbs
        // at an even rate with no easing at either end.
        rememberInfiniteTransition(label = "power")
            .animateFloat(0f, 1f, infiniteRepeatable(tween(1600, easing = LinearEasing)), label = "pulse")
    } else {
        // A remembered state fixed at 0 gives both branches the same State<Float> type for the
        // painter.
        remember { mutableFloatStateOf(0f) }
    }
    // The first true branch wins: Connected gives "on", the three starting states give "busy",
    // Error gives "error", and every other state gives "off".
    val content = when {
        state == ConnectionState.Connected -> "on"
        starting -> "busy"
        state == ConnectionState.Error -> "error"
        else -> "off"
    }
    @Suppress("UNCHECKED_CAST")
    Box(
        Modifier.size(size)
            .drawBehind(ProgressIndicatorPainter(starting, pulse) as DrawScope.() -> Unit)
            .then(ConnectionUi.noRipple(Modifier, enabled, Role.Button, onClick))
    ) {
        // factory builds the view once; update receives content and enabled, and onRelease runs
        // when the view leaves the composition.
        AndroidView(
            factory = { PowerBackdropView(it) },
            modifier = Modifier.fillMaxSize(),
            onRelease = CallbackFactory(16) as (PowerBackdropView) -> Unit,
            update = ProgressIndicatorPainter(content, enabled) as (PowerBackdropView) -> Unit,
        )
    }
}
