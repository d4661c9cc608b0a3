/*
 * Builds the main screen: a full-size box holding a padded, centered column, in which a call given
 * onOpenSettings comes before the current screen. The screen is derived from ready, session and
 * blockDashboard. The dashboard is drawn directly with the connection, traffic and power inputs,
 * while the other screens go through an animated switch whose content is a DisclosureScreenContent
 * built from the entry fields. Two reusable layout nodes are opened in the composer, box then
 * column, and both are closed in reverse order at the end.
 */
@file:OptIn(InternalComposeApi::class)

package app.vpn.ui

import app.bravavo.ConnectionState
import app.bravavo.DeviceAccess
import app.bravavo.StoredConfig
import app.bravavo.TrafficSnapshot
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import app.serial.CallbackFactory
import F.*
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

class MainScreenContent(
    @JvmField val ready: Boolean,
    @JvmField val session: StoredConfig,
    @JvmField val blockDashboard: Boolean,
    @JvmField val onOpenSettings: () -> Any?,
    @JvmField val connection: ConnectionState,
    @JvmField val traffic: TrafficSnapshot,
    @JvmField val access: DeviceAccess?,
    @JvmField val message: String,
    @JvmField val busy: Boolean,
    @JvmField val onPower: () -> Any?,
    @JvmField val onAcceptDisclosure: () -> Any?,
    @JvmField val linkInput: String,
    @JvmField val inputEnabled: Boolean,
    @JvmField val onLinkChanged: (Any?) -> Any?,
    @JvmField val onSaveAndStart: () -> Any?,
    @JvmField val onCancelReplacing: () -> Any?
) : (Any?, Any?) -> Any? {
    override fun invoke(composer: Any?, changed: Any?): Any? {
        val composerA = composer as Composer
        // When the changed flags show no change and the composer is skipping, the whole screen is
        // skipped and none of the fields are read.
        if (((changed as Number).toInt() and 3) == 2 && composerA.skipping) {
            composerA.skipToGroupEnd()
        } else {
            // Outer box filling the screen
            val modifier = Modifier
            val fillMaxSize = androidx.compose.foundation.layout.c_2.b
            val boxPolicy = r.n_2.e(Alignment.TopCenter, false)
            val boxKeyHash = composerA.compoundKeyHash
            val boxLocalMap = composerA.currentCompositionLocalMap
            val boxModifier = R.a_2.d(composerA, fillMaxSize)
            val factory = q0.i_2.b
            // Opens the outer node; its matching endNode is the last call, after the column's.
            composerA.startReusableNode()
            if (composerA.inserting) {
                composerA.createNode(factory)
            } else {
                composerA.useNode()
            }
            val setMeasurePolicy = q0.i_2.e
            F.d_2.N(composerA, setMeasurePolicy, boxPolicy)
            val setLocalMap = q0.i_2.d
            F.d_2.N(composerA, setLocalMap, boxLocalMap)
            val setCompositeKeyHash = q0.i_2.f
            // The key hash is written while inserting or when the stored value differs from the
            // current one.
            if (composerA.inserting || composerA.rememberedValue() != boxKeyHash) {
                F.m_2.o(boxKeyHash, composerA, boxKeyHash, setCompositeKeyHash)
            }
            val setModifier = q0.i_2.c
            F.d_2.N(composerA, setModifier, boxModifier)
            a.a_2.s(0, composerA)
            // Worked cases: ready false gives loading whatever the session holds. Ready with a
            // usable session and blockDashboard false gives dashboard. Ready with a usable session
            // and blockDashboard true, or with no usable session, gives entry.
            val screen = when {
                !ready -> "loading"
                session.hasUsableSource() && !blockDashboard -> "dashboard"
                else -> "entry"
            }
            // The keyed group wraps the branch so that the composable call made on only one side
            // keeps a stable slot position across passes.
            composerA.startReplaceGroup(-1367406185)
            // Only the non-dashboard screens scroll
            val scrollModifier = if (screen == "dashboard") modifier else i0.c_2.Q(modifier, i0.c_2.M(composerA))
            composerA.endReplaceGroup()
            val contentModifier = R.a_2.b(fillMaxSize.then(scrollModifier), r.X_2(3))
            val horizontal = 24f
            val top = 28f
            val paddedModifier = androidx.compose.foundation.layout.b_2.h(contentModifier, horizontal, top, horizontal, 16f)
            val alignment = Alignment.CenterHorizontally
            val columnPolicy = r.r_2.a(Arrangement.Top, alignment, composerA, 48)
            val columnKeyHash = composerA.compoundKeyHash
            val columnLocalMap = composerA.currentCompositionLocalMap
            val columnModifier = R.a_2.d(composerA, paddedModifier)
            // The column node is created with the same factory while inserting, and it is nested
            // inside the box node opened above.
            composerA.startReusableNode()
            if (composerA.inserting) {
                composerA.createNode(factory)
            } else {
                composerA.useNode()
            }
            F.d_2.N(composerA, setMeasurePolicy, columnPolicy)
            F.d_2.N(composerA, setLocalMap, columnLocalMap)
            // Same key hash rule as for the box.
            if (composerA.inserting || composerA.rememberedValue() != columnKeyHash) {
                F.m_2.o(columnKeyHash, composerA, columnKeyHash, setCompositeKeyHash)
            }
            F.d_2.N(composerA, setModifier, columnModifier)
            a.a_2.c(onOpenSettings, composerA, 0)
            r.c_2.b(composerA, androidx.compose.foundation.layout.c_2.b(modifier, top))
            // Only loading and entry reach the animated switch below; the dashboard is emitted in
            // its own group outside it.
            if (screen == "dashboard") {
                composerA.startReplaceGroup(-1788936903)
                val modifierA = r.u_2.a.a(true)
                a.a_2.j(
                    connection,
                    traffic,
                    access,
                    message,
                    busy,
                    onPower,
                    modifierA,
                    composerA,
                    0
                )
                composerA.endReplaceGroup()
            } else {
                composerA.startReplaceGroup(-1027524821)
                // This inner group holds only the remembered transition spec, so its slot stays
                // apart from the animated call.
                composerA.startReplaceGroup(-1027522798)
                // Compared against the sentinel Composer.Empty. Only on a match is a new S1.s_2(13)
                // built and stored, so later passes reuse the stored value.
                var remembered = composerA.rememberedValue()
                if (remembered == Composer.Empty) {
                    remembered = CallbackFactory(13)
                    composerA.updateRememberedValue(remembered)
                }
                @Suppress("UNCHECKED_CAST")
                val transitionSpec = remembered as (Any?) -> Any?
                composerA.endReplaceGroup()
                // A new DisclosureScreenContent is built on each pass from the current values, and
                // it receives the screen string as its state.
                a.a_2.a(
                    screen,
                    null,
                    transitionSpec,
                    null,
                    "main-screen",
                    null,
                    N.g_2.b(
                        -806213708, DisclosureScreenContent(
                            onAcceptDisclosure,
                            linkInput,
                            message,
                            inputEnabled,
                            onLinkChanged,
                            onSaveAndStart,
                            session,
                            onCancelReplacing
                        ), composerA
                    ),
                    composerA,
                    1597824,
                    42
                )
                composerA.endReplaceGroup()
            }
            // Closes the column node, and the next call closes the box node, matching the two
            // startReusableNode calls in reverse.
            composerA.endNode()
            composerA.endNode()
        }
        return Unit
    }
}
