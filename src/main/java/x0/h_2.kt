package x0

import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/** A semantics receiver under the short name of its setter: h sets [value] under [key]. */
interface h_2 : SemanticsPropertyReceiver {
    fun <T> h(key: SemanticsPropertyKey<T>, value: T) = set(key, value)
}
