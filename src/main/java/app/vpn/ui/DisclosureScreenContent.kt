/*
 * Draws the content for one state of an animated screen switch, where the state string picks a
 * loading view, a disclosure view or the link entry form. For the form it opens a reusable layout
 * node in the composer and hands it the column measure policy, the locals, the key hash and the
 * modifier. It then emits the form and, when the stored config is usable, a cancel action, and
 * closes the node. Each branch sits in its own replace group with a fixed key, so switching states
 * replaces the content rather than reusing slots from another branch.
 */
@file:OptIn(InternalComposeApi::class)

package app.vpn.ui

import app.bravavo.StoredConfig
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import F.*
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

class DisclosureScreenContent(
    @JvmField val onAcceptDisclosure: () -> Any?,
    @JvmField val link: String,
    @JvmField val message: String,
    @JvmField val inputEnabled: Boolean,
    @JvmField val onLinkChange: (Any?) -> Any?,
    @JvmField val onSubmit: () -> Any?,
    @JvmField val screenState: StoredConfig,
    @JvmField val onCancelReplacing: () -> Any?
) : (Any?, Any?, Any?, Any?) -> Any? {
    override fun invoke(scope: Any?, state: Any?, composer: Any?, changed: Any?): Any? {
        scope as AnimatedContentScope
        val currentScreen = state as String
        val composerA = composer as Composer
        (changed as Number).toInt()
        // Only the exact strings are matched; any state other than the two keys falls through to
        // the entry form.
        if (currentScreen == "loading") {
            composerA.startReplaceGroup(-1856958851)
            a.a_2.m(0, composerA)
            composerA.endReplaceGroup()
        } else if (currentScreen == "__removed_disclosure__") {
            composerA.startReplaceGroup(-1856956934)
            a.a_2.v(onAcceptDisclosure, composerA, 0)
            composerA.endReplaceGroup()
        } else {
            composerA.startReplaceGroup(-1856951946)
            // Column holding the entry form
            val modifier = Modifier
            val measurePolicy = r.r_2.a(Arrangement.Top, Alignment.Start, composerA, 0)
            val compositeKeyHash = composerA.compoundKeyHash
            val localMap = composerA.currentCompositionLocalMap
            val materialized = R.a_2.d(composerA, modifier)
            val factory = q0.i_2.b
            composerA.startReusableNode()
            // The factory is used only while inserting. Otherwise useNode is called instead.
            if (composerA.inserting) {
                composerA.createNode(factory)
            } else {
                composerA.useNode()
            }
            F.d_2.N(composerA, q0.i_2.e, measurePolicy)
            F.d_2.N(composerA, q0.i_2.d, localMap)
            val setCompositeKeyHash = q0.i_2.f
            // The key hash is written while inserting or when the stored value differs from the
            // current one.
            if (composerA.inserting || composerA.rememberedValue() != compositeKeyHash) {
                F.m_2.o(compositeKeyHash, composerA, compositeKeyHash, setCompositeKeyHash)
            }
            F.d_2.N(composerA, q0.i_2.c, materialized)
            a.a_2.f(link, message, inputEnabled, onLinkChange, onSubmit, composerA, 0)
            composerA.startReplaceGroup(-1048267929)
            // The cancel action appears only when screenState has a usable source. From
            // MainScreenContent, that is the case where the form shows only because blockDashboard
            // is set.
            if (screenState.hasUsableSource()) ActionComposableCall(onCancelReplacing, 0, 1).invoke(composerA, 0)
            composerA.endReplaceGroup()
            // These closing calls mirror the openings in reverse: the inner keyed call, the node
            // started by startReusableNode, then the branch key.
            composerA.endNode()
            // Closes the group opened with the form's branch key; without it the group stack would
            // stay one level deep after this branch.
            composerA.endReplaceGroup()
        }
        return Unit
    }
}
