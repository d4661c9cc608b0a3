/*
 * Normalizes pasted subscription input into a StoredConfig, or null if it is rejected. parse first
 * returns any non-null result from RowrayEndpoint. It then accepts vless, trojan and hysteria2
 * links unchanged after basic URI checks, a bare token, or a provider.example or host-less URL
 * carrying a token in a query parameter or path segment. Tokens on recognized paths of the main
 * host and default port become a canonical URL through fromToken; other accepted URLs are kept
 * without their fragment.
 */
package su.bravavo.android.sync

import app.bravavo.StoredConfig

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

object SubscriptionToken {
    private const val BASE_URL = "https://provider.example"
    /**
     * The token is exactly 43 characters from the URL-safe base64 alphabet, with no padding.
     */
    private val tokenPattern = Regex("[A-Za-z0-9_-]{43}")

    private fun decodeUrlPart(value: String): String {
        // Malformed percent escapes make URLDecoder throw; the raw text is kept so one bad part
        // does not fail the whole parse.
        return runCatching { URLDecoder.decode(value, StandardCharsets.UTF_8.name()) }.getOrDefault(value)
    }

    private fun firstQueryParameter(uri: URI, vararg names: String): String? {
        return uri.rawQuery
            .orEmpty()
            .split('&')
            .asSequence()
            .filter { it.isNotBlank() }
            .map { part ->
                val name = part.substringBefore('=').let(::decodeUrlPart)
                // A part without '=' gets an empty value, which the filter below skips, so
                // "token&sub=abc" yields abc.
                val value = part.substringAfter('=', missingDelimiterValue = "").let(::decodeUrlPart)
                name to value
            }
            .firstOrNull { (name, value) -> name in names && value.isNotBlank() }
            ?.second
    }

    fun parse(rawValue: String): StoredConfig? {
        val value = rawValue.trim()
        RowrayEndpoint.parse(value)?.let { return it }
        if (value.isBlank()) return null

        // Direct proxy links are kept as they are.
        if (
            value.startsWith("vless://", ignoreCase = true) ||
            value.startsWith("trojan://", ignoreCase = true) ||
            value.startsWith("hysteria2://", ignoreCase = true)
        ) {
            val uri = runCatching { URI(value.substringBefore('#')) }.getOrNull() ?: return null
            if (uri.host.isNullOrBlank() || uri.rawUserInfo.isNullOrBlank()) return null
            // URI reports -1 when no port is given; any explicit port outside 1..65535 rejects the
            // link.
            if (uri.port != -1 && uri.port !in 1..65535) return null
            return StoredConfig(value, "", "")
        }

        if (tokenPattern.matches(value)) return fromToken(value)

        val candidate = when {
            value.startsWith("provider.example/", ignoreCase = true) ||
                value.startsWith("www.provider.example/", ignoreCase = true) -> "https://$value"
            else -> value
        }

        val uri = runCatching { URI(candidate) }.getOrNull() ?: return null
        val scheme = uri.scheme.orEmpty().lowercase(Locale.ROOT)
        val host = uri.host.orEmpty().lowercase(Locale.ROOT)
        // An empty host counts as public so scheme-less input like "sub/<token>" reaches token
        // extraction; the next check rejects host-less input that has a scheme.
        val isPublicHost = host == "provider.example" || host.endsWith(".provider.example") || host == ""
        if (host.isBlank() && scheme.isNotBlank()) return null
        if (host.isNotBlank() && (!isPublicHost || scheme != "https")) return null
        if (uri.rawUserInfo != null) return null
        if (uri.port > 65535) return null

        val pathSegments = uri.rawPath.orEmpty()
            .split('/')
            .filter { it.isNotBlank() }
            .map(::decodeUrlPart)

        val token = run {
            // A query parameter wins over a path token: for /sub/A?token=B the result is B.
            val tokenQueryParameter = firstQueryParameter(uri, "token", "public_token", "sub")
            val pathToken = when {
                pathSegments.size >= 2 &&
                    pathSegments.first().lowercase(Locale.ROOT) in setOf("subscription", "sub", "subscribe", "") ->
                    pathSegments[1]
                pathSegments.size == 1 && host.isBlank() -> pathSegments[0]
                pathSegments.size == 1 && isPublicHost -> pathSegments[0]
                else -> null
            }
            (tokenQueryParameter ?: pathToken).orEmpty().trim()
        }
        if (!tokenPattern.matches(token)) return null

        if (host.isBlank()) return fromToken(token)

        // Subdomains other than www pass the earlier host check but keep their own URL.
        if (host !in setOf("provider.example", "www.provider.example")) {
            return StoredConfig(uri.toASCIIString().substringBefore('#'), token, "")
        }
        val hasKnownPath = pathSegments.firstOrNull()?.lowercase(Locale.ROOT) in supportedPathPrefixes ||
            (pathSegments.firstOrNull() == "device" && firstQueryParameter(uri, "token", "public_token", "sub") != null)
        // A port other than 443, or an unrecognized path, keeps the user's URL; for example
        // provider.example:8443/sub/<token> is stored as given, minus the fragment.
        return if (hasKnownPath && uri.port in setOf(-1, 443)) fromToken(token) else StoredConfig(uri.toASCIIString().substringBefore('#'), token, "")
    }

    private fun fromToken(token: String): StoredConfig =
        StoredConfig("$BASE_URL/$CANONICAL_SUB_PATH/$token", token, BASE_URL)

    private val supportedPathPrefixes = setOf("subscription", "sub", "subscribe", "")
    private const val CANONICAL_SUB_PATH = "sub"
}
