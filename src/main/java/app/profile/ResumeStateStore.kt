/*
 * Persists the running config and its subscription details as one JSON object. The object is
 * passed through encryptResume and written to vpn_resume.enc with AtomicFile, so an interrupted
 * write leaves the previous file in place.
 */
package app.profile

import android.util.AtomicFile
import java.io.File
import java.io.IOException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import su.bravavo.android.vpn.BravaVoService
import app.bravavo.StoredConfig

class ResumeStateStore(context: BravaVoService) {
    val stateFile = AtomicFile(File(context.filesDir, "vpn_resume.enc"))

    @Throws(IOException::class)
    fun write(
        json: String,
        params: StoredConfig?,
    ) {
        val encrypted = buildJsonObject {
            put("config", json)
            // When params is null, every key is still written, with an empty string as its value.
            put("url", params?.subscriptionUrl.orEmpty())
            put("token", params?.publicToken.orEmpty())
            put("statusBase", params?.statusBaseUrl.orEmpty())
        }.toString().encryptResume()
        val output = stateFile.startWrite()
        try {
            output.write(encrypted.toByteArray())
            stateFile.finishWrite(output)
        } catch (e: Throwable) {
            // failWrite discards the partial new file, and then the original error is rethrown.
            stateFile.failWrite(output)
            throw e
        }
    }

    companion object {
        /**
         * Returns an empty string when the key is absent.
         */
        @JvmStatic
        fun stringField(obj: JsonObject, key: String): String =
            obj[key]?.jsonPrimitive?.content ?: ""
    }
}
