package uri

import app.profile.ProfileUri
import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder

/**
 * Splits a proxy link (vless://, trojan://) into user info, host, port and query values.
 */
object ProfileUriParser {
    // A literal '+' stays a plus instead of being decoded as a space, as in Hysteria2Config.
    private fun decode(value: String): String = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")

    /**
     * The user info and query are URL-decoded; the host loses IPv6 brackets; an absent port is -1.
     */
    @Throws(URISyntaxException::class)
    fun parse(link: String): ProfileUri {
        val uri = URI(link.trim())
        val query = LinkedHashMap<String, MutableList<String>>()
        uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.forEach { pair ->
            query.getOrPut(decode(pair.substringBefore('='))) { mutableListOf() }.add(decode(pair.substringAfter('=', "")))
        }
        return ProfileUri(uri.rawUserInfo?.let(::decode).orEmpty(), uri.host?.removeSurrounding("[", "]"), uri.port, query)
    }
}
