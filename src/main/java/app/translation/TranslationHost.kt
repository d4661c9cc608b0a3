package app.translation

import android.view.View
import androidx.compose.ui.semantics.SemanticsConfiguration
import app.platform.NodeEntry

/** The view whose virtual (semantics) nodes are translated, and those nodes by id. */
interface TranslationHost {
    val view: View

    fun nodesById(): Map<Int, NodeEntry>
}

/** Applies translation [responses] to [host]'s nodes when run (kind 0, the only kind used). */
class ResponseRunnable(
    private val host: TranslationHost,
    kind: Int,
    private val responses: android.util.LongSparseArray<android.view.translation.ViewTranslationResponse>,
) : Runnable {
    override fun run() {
        TranslationDispatcher.applyTranslationResponses(host, responses)
    }
}

/** The properties and actions of a semantics configuration by key. */
internal val SemanticsConfiguration.entries: Map<Any, Any?>
    get() = associate { it.key to it.value }
