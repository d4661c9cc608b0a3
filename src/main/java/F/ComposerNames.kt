@file:OptIn(InternalComposeApi::class)

package F

import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.InternalComposeApi

// The composer's members under the short names the compiled Kotlin UI classes call, as q_2 has
// them for the Java ones.

fun Composer.x(): Boolean = skipping

fun Composer.L() = skipToGroupEnd()

fun <T> Composer.k(local: CompositionLocal<T>): T = consume(local)

fun Composer.f(value: Any?): Boolean = changed(value)

fun Composer.G(): Any? = rememberedValue()

fun Composer.Z(value: Any?) = updateRememberedValue(value)

fun Composer.Q(key: Int) = startReplaceGroup(key)

/** Ends a node when true, a replace group when false. */
fun Composer.p(node: Boolean) = if (node) endNode() else endReplaceGroup()

fun Composer.T() = startReusableNode()

fun <T> Composer.l(factory: () -> T) = createNode(factory)

fun Composer.c0() = useNode()

fun Composer.m(): CompositionLocalMap = currentCompositionLocalMap

val Composer.O: Boolean get() = inserting

val Composer.P_3: Int get() = compoundKeyHash
