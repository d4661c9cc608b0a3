/*
 * Implements Function1 so that one class can serve as many different callbacks, with the integer
 * kind choosing the body that invoke runs. Kind 0 is the dispatcher key's checker. Kinds 7, 8 and
 * 13 build enter/exit ContentTransforms and create further instances (kinds 9–12, 14 and 15) as
 * their slide-offset functions. Other kinds tear down a PowerBackdropView, parse a
 * SubscriptionToken or set up a JsonBuilder. Every body first casts p, so an argument of the wrong
 * type throws ClassCastException.
 */
package app.serial

import android.webkit.WebView
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import app.context.ContextElement
import app.pelrerix.PowerBackdropView
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonObject
import su.bravavo.android.sync.AndroidStatusApi
import su.bravavo.android.sync.SubscriptionToken

// One callback class shared by many call sites; kind selects the body.
class CallbackFactory(@JvmField val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(p: Any?): Any? {
        return when (kind) {
			0 -> { val g = p as ContextElement; if (g is AbstractDispatcher) { g } else { null } }
			5 -> { p as Boolean; Unit }
			// Integer division truncates, so 100 becomes 33.
			6 -> { p as Int; p / 3 }
			// The content enters with a 180 ms fade while sliding up from a third of its height
			// below. It exits with a 120 ms fade while moving up by a third.
			7 -> { p as AnimatedContentTransitionScope<*>; val i = fadeIn(tween(180)) + slideInVertically(initialOffsetY = CallbackFactory(11) as (Int) -> Int); val j = fadeOut(tween(120)) + slideOutVertically(targetOffsetY = CallbackFactory(12) as (Int) -> Int); ContentTransform(i, j) }
			// Same timings as kind 7, but both slides cover a quarter of the height.
			8 -> { p as AnimatedContentTransitionScope<*>; val i = fadeIn(tween(180)) + slideInVertically(initialOffsetY = CallbackFactory(9) as (Int) -> Int); val j = fadeOut(tween(120)) + slideOutVertically(targetOffsetY = CallbackFactory(10) as (Int) -> Int); ContentTransform(i, j) }
			9 -> { p as Int; p / 4 }
			10 -> { p as Int; -p / 4 }
			11 -> { p as Int; p / 3 }
			12 -> { p as Int; -p / 3 }
			// Longer fades of 220 ms in and 160 ms out. The content enters from a sixth of its
			// height below and exits upward by an eighth.
			13 -> { p as AnimatedContentTransitionScope<*>; val i = fadeIn(tween(220)) + slideInVertically(initialOffsetY = CallbackFactory(14) as (Int) -> Int); val j = fadeOut(tween(160)) + slideOutVertically(targetOffsetY = CallbackFactory(15) as (Int) -> Int); ContentTransform(i, j) }
			14 -> { p as Int; p / 6 }
			15 -> { p as Int; -p / 8 }
			16 -> {
				val view = p as PowerBackdropView
				// Tear down the embedded web view only once.
				if (!view.disposed) {
					// The flag is set before any teardown step, so a second call goes straight to
					// returning Unit.
					view.disposed = true
					view.removeCallbacks(view.pendingTask)
					if (view.listenerRegistered) {
						// The view is unregistered only if it was registered, and the flag is then
						// cleared either way.
						view.registry.unregister(view)
					}
					view.listenerRegistered = false
					val webView: WebView? = view.webView
					if (webView != null) {
						// The page's dispose hook is called, if the page defines one, before
						// loading stops. The view is removed from its parent before destroy.
						webView.evaluateJavascript("window.secrayPower?.dispose()", null)
						webView.stopLoading()
						view.removeView(webView)
						webView.destroy()
					}
					view.webView = null
				}
				Unit
			}
			// Kind 18 parses the string argument into a SubscriptionToken.
			18 -> SubscriptionToken.parse(p as String)
			// Kind 19 turns on pretty printing for a JSON configuration builder.
			19 -> { p as JsonBuilder; p.prettyPrint = true; Unit }
			else -> { p as MatchResult; p.value }
        }
    }
}
