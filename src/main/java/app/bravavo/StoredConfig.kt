/*
 * Holds the persisted connection settings together with a cached copy of the last fetched config.
 * Its checks answer three questions: whether credentials exist, whether a usable source exists,
 * and whether the cache can be reused.
 */
package app.bravavo

/**
 * 900,000 ms is 15 minutes.
 */
private const val CONFIG_CACHE_TTL_MS = 900_000L

data class StoredConfig(
    val subscriptionUrl: String = "",
    val publicToken: String = "",
    val statusBaseUrl: String = "https://status.example",
    val vpnDisclosureAccepted: Boolean = false,
    val smartRoutingEnabled: Boolean = false,
    val cachedConfigJson: String = "",
    val cachedConfigUrl: String = "",
    val cachedConfigSavedAtMs: Long = 0L,
) {
    fun hasCredentials(): Boolean =
        publicToken.isNotBlank() && statusBaseUrl.isNotBlank()

    /**
     * A source is usable when a subscription URL is set and either a token exists or the URL is
     * itself a proxy link.
     */
    fun hasUsableSource(): Boolean =
        subscriptionUrl.isNotBlank() && (publicToken.isNotBlank() || hasProxyLink())

    /**
     * Fresh only if the cache is non-blank, was saved for the current subscription URL, and is at
     * most 15 minutes old. A save time in the future gives a negative age, so the cache counts as
     * stale.
     */
    fun isCachedConfigFresh(): Boolean {
            val age = System.currentTimeMillis() - cachedConfigSavedAtMs
            return cachedConfigJson.isNotBlank() &&
                cachedConfigUrl == subscriptionUrl &&
                age in 0..CONFIG_CACHE_TTL_MS
        }

    fun hasProxyLink(): Boolean {
            val value = subscriptionUrl
            return value.startsWith("vless://", ignoreCase = true) ||
                value.startsWith("trojan://", ignoreCase = true) ||
                value.startsWith("hysteria2://", ignoreCase = true)
        }
}
