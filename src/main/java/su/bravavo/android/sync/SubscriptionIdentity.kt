/*
 * Builds the identity headers sent with requests, reusing a device id kept in private preferences
 * and creating it on the first call.
 */
package su.bravavo.android.sync

import android.content.Context
import android.os.Build
import java.util.UUID

internal object SubscriptionIdentity {
    /**
     * Synchronized so that two concurrent first calls cannot each generate and save a different
     * id.
     */
    @Synchronized
    fun headers(context: Context): Map<String, String> {
        val preferences = context.getSharedPreferences("secray_identity", Context.MODE_PRIVATE)
        // The device id is generated once and persisted so every request carries the same hwid.
        val deviceId = preferences.getString(DEVICE_ID_KEY, null)
            ?: UUID.randomUUID().toString().also { generated ->
                check(preferences.edit().putString(DEVICE_ID_KEY, generated).commit()) {
                    "Cannot save device identity"
                }
            }
        // The OS version header takes the running device's release string.
        return mapOf(
            "User-Agent" to "ROWRAY-Android/1.1.15",
            "x-hwid" to deviceId,
            "x-device-os" to "Android",
            "x-ver-os" to Build.VERSION.RELEASE,
        )
    }

    private const val DEVICE_ID_KEY = "device"
}
