/*
 * Wraps the API 31 view translation classes for virtual views. A caller builds one request per
 * virtual view with a non-null autofillId, sets its text, and later reads the translated text back
 * under the same text key.
 */
package app.compat

import android.view.autofill.AutofillId
import android.view.translation.TranslationRequestValue
import android.view.translation.TranslationResponseValue
import android.view.translation.ViewTranslationRequest
import android.view.translation.ViewTranslationResponse

/** View translation calls (API 31) for the text of virtual views. */
object TranslationCompat {
    /** Nothing to set up; kept for the callers that call it before a request. */
    fun initialize() {}

    /** A request builder for the virtual view [virtualId] of the view with [autofillId]. */
    fun newRequestBuilder(autofillId: AutofillId?, virtualId: Int): ViewTranslationRequest.Builder =
        ViewTranslationRequest.Builder(autofillId!!, virtualId.toLong())

    /** Sets [value] as the text to translate. */
    fun setTextValue(builder: ViewTranslationRequest.Builder, value: TranslationRequestValue) {
        // ID_TEXT is also the key textValue reads, so what is set here and what is read back stay
        // paired.
        builder.setValue(ViewTranslationRequest.ID_TEXT, value)
    }

    /** The translated text of [response], null when it has none. */
    fun textValue(response: ViewTranslationResponse): TranslationResponseValue? =
        response.getValue(ViewTranslationRequest.ID_TEXT)
}
