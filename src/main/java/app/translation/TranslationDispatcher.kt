/*
 * Connects Android view translation to semantic nodes that the host looks up by id.
 * buildTranslationRequests turns each requested id into a ViewTranslationRequest that carries the
 * node's text entries. applyTranslationResponses carries translated text back into each node
 * through its replaceText action. applyResponsesOnUiThread applies responses only on API 31 and
 * above, either at once on the main thread or by posting a ResponseRunnable to the host view. Ids
 * with no entry, node, text or action are skipped.
 */
package app.translation

import android.os.Build
import android.os.Looper
import android.util.LongSparseArray
import android.view.translation.TranslationRequestValue
import android.view.translation.ViewTranslationRequest
import android.view.translation.ViewTranslationResponse
import app.compat.TranslationCompat
import app.nodes.NodeAction
import app.nodes.NodeActions
import app.nodes.NodeProperties
import app.platform.NodeEntry
import app.text.StyledText
import java.util.function.Consumer

object TranslationDispatcher {

    fun buildTranslationRequests(
        host: TranslationHost,
        viewsToTranslate: LongArray,
        virtualIds: IntArray,
        requestsCollector: Consumer<ViewTranslationRequest>,
    ) {

        for (virtualId in viewsToTranslate) {
            // Long ids are narrowed with toInt to match the integer keys of nodesById.
            val entry: NodeEntry =
                host.nodesById().get(virtualId.toInt()) as NodeEntry? ?: continue

            val node = entry.node ?: continue

            // Initialization is called again for each node, before each builder is created.
            TranslationCompat.initialize()
            val translationRequestBuilder =
                TranslationCompat.newRequestBuilder(host.view.autofillId, node.id)
            // The text property is a list, which is joined with newlines: ["a", "b"] becomes
            // "a\nb". A node without text hits continue, so no request is sent for it.
            val accessibilityText =
                node.config.entries
                    .get(NodeProperties.text) as List<*>?

            TranslationCompat.setTextValue(
                translationRequestBuilder,
                TranslationRequestValue.forText(
                    accessibilityText
                        ?.joinToString(separator = "\n")
                        ?.let { StyledText(it, null, 6) }
                        ?: continue,
                ),
            )

            // This is reached only for nodes that produced text.
            requestsCollector.accept(translationRequestBuilder.build())
        }
    }

    fun applyTranslationResponses(
        host: TranslationHost,
        responses: LongSparseArray<ViewTranslationResponse>,
    ) {

        // The loop walks by index, and keyAt gives the node id for each slot.
        for (i in 0 until responses.size()) {
            val id = responses.keyAt(i)
            val response = responses[id] ?: continue

            // Responses that carry no text value are skipped.
            val text =
                TranslationCompat
                    .textValue(response)
                    ?.text
                    ?: continue

            val entry: NodeEntry? =
                host.nodesById().get(id.toInt()) as NodeEntry?

            val node = entry?.node
                ?: continue

            // Nodes that lack a replaceText action are skipped.
            val textAction = node.config.entries.get(NodeActions.replaceText) as NodeAction? ?: continue

            // If the action itself is null, the safe call does nothing.
            @Suppress("UNCHECKED_CAST")
            (textAction.action as Function1<Any?, Any?>?)?.invoke(StyledText(text.toString(), null, 6))
        }
    }

    fun applyResponsesOnUiThread(
        host: TranslationHost,
        responses: LongSparseArray<ViewTranslationResponse>,
    ) {
        // Below Android S (API 31), the call returns without applying anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return

        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            applyTranslationResponses(host, responses)
        } else {
            // On any other thread, the work is posted to the view so it runs on the UI thread
            // later.
            host.view.post(
                ResponseRunnable(host, 0, responses)
            )
        }
    }
}
