/*
 * Turns a snapshot of network state into optional user-facing hints about an unvalidated VPN
 * network and a hostname-mode private DNS setting, returning null when no hint applies.
 */
package diagnostics

data class DeviceDiagnostics(
    val hasActiveNetwork: Boolean,
    val activeNetworkValidated: Boolean,
    val activeNetworkIsVpn: Boolean,
    val privateDnsMode: String,
    val privateDnsName: String,
    val transports: String,
) {
    /**
     * The private DNS case is checked first, so an unvalidated VPN with hostname-mode DNS gets
     * that message instead of the generic VPN one.
     */
    fun getConnectivityMessage(): String? {
        if (privateDnsMode == "hostname" && activeNetworkIsVpn && !activeNetworkValidated) {
            return "Проверяем интернет. Частный DNS включён; причина сбоя пока не определена."
        }
        if (activeNetworkIsVpn && !activeNetworkValidated) {
            return "VPN подключен, но сеть пока не прошла проверку Android. Проверьте интернет или обновите конфигурацию."
        }
        return null
    }

    fun getPrivateDnsMessage(): String? {
        if (privateDnsMode != "hostname") return null
        // A blank name gives an empty suffix; otherwise the name gets a leading space so it fits
        // the sentence.
        val host = privateDnsName.takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()
        return "Включен частный DNS$host. Если интернет не откроется, поставьте Частный DNS: Выкл. или Автоматически."
    }
}
