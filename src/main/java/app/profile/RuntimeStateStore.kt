/*
 * Reads the VPN runtime state that another part of the app writes as JSON. A snapshot is accepted
 * only when it was recorded by a process that still exists with the same start time. `isRunning`
 * and `getStatus` both build on `readState`, so any rejected or unreadable snapshot makes them
 * report not running and Disconnected.
 */
package app.profile

import android.content.Context
import android.os.SystemClock
import android.util.AtomicFile
import app.bravavo.ConnectionState
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object RuntimeStateStore {
    fun isRunning(context: Context): Boolean {
        val state = readState(context)
        // Only a JSON boolean true counts. A string "true", a missing key, or a rejected state all
        // give false.
        return state?.get("running")?.jsonPrimitive?.booleanOrNull == true
    }

    @JvmStatic
    fun getStatus(context: Context): ConnectionState {
        val state = readState(context)
        val status = state?.get("status")?.jsonPrimitive?.content
        // Any status not listed, as well as a missing status or state, maps to Disconnected.
        return when (status) {
            "checking" -> ConnectionState.Checking
            "connecting" -> ConnectionState.Connecting
            "connected" -> ConnectionState.Connected
            "reconnecting" -> ConnectionState.Reconnecting
            "error" -> ConnectionState.Error
            else -> ConnectionState.Disconnected
        }
    }

    /**
     * Any failure, such as a missing file, invalid JSON or a non-object root, is caught and
     * returns null.
     */
    fun readState(context: Context): JsonObject? = runCatching {
        val file = AtomicFile(File(context.filesDir, "secray_runtime_v2.json"))
        // Read under the writers' lock: an AtomicFile read during a write deletes the pending file,
        // and the write is lost.
        val state = Json.parseToJsonElement(synchronized(RuntimeStateStore) { file.readFully() }.toString(Charsets.UTF_8)).jsonObject
        // `updated` is an elapsedRealtime value. A stored value larger than the current clock, as
        // after a reboot resets it, gives a negative result and the state is rejected. A missing
        // value counts as 0 and passes.
        val updatedAtMs = SystemClock.elapsedRealtime() - (state["updated"]?.jsonPrimitive?.longOrNull ?: 0L)
        // A missing pid becomes -1. `/proc/-1/stat` cannot be read, so the start-time check
        // rejects the state.
        val pid = state["pid"]?.jsonPrimitive?.intOrNull ?: -1
        val recordedStart = state["processStart"]?.jsonPrimitive?.content.orEmpty()
        // The state is only trusted while the process that wrote it is still the same one.
        when {
            updatedAtMs < 0 -> null
            recordedStart.isBlank() -> null
            // Comparing start times, not just the pid, prevents a reused pid from matching a state
            // written by a dead process.
            readProcessStartTime(pid) != recordedStart -> null
            else -> state
        }
    }.getOrNull()

    @JvmStatic
    fun readProcessStartTime(pid: Int): String? = runCatching {
        val statText = File("/proc/$pid/stat").readText(Charsets.UTF_8)
        // The command name in parentheses may itself contain spaces or ")", so the split starts
        // after the last ") ".
        val fieldsStart = statText.lastIndexOf(") ")
        val fields = if (fieldsStart == -1) statText else statText.substring(fieldsStart + 2)
        // starttime field of /proc/<pid>/stat
        fields.split(' ')[19]
    }.getOrNull()
}
