/*
 * Encodes the token for a URL path and maps a decoded reply to DeviceAccess.
 */
@file:JvmName("AndroidStatusApiKt")

package su.bravavo.android.sync

import app.bravavo.DeviceAccess
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Form encoding turns spaces into "+" and a literal "+" into %2B, so only spaces become %20.
 */
internal fun String.encodePathSegment(): String =
    URLEncoder
        .encode(this, StandardCharsets.UTF_8.name())
        .replace("+", "%20")

internal fun AndroidStatusResponse.toDeviceAccess(): DeviceAccess =
    DeviceAccess(
        active = active,
        reason = reason,
        message = message,
        pollAfterSeconds = pollAfterSeconds.coerceIn(10, 120),
        balanceKopecks = user.balanceKopecks,
        deviceStatus = device.status,
        accessStatus = device.accessStatus,
    )
