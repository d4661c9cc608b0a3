/*
 * Turns subscription text or a single profile into a JSON configuration for a TUN-based proxy
 * core. convertRaw first offers the input to MultiCountryConfig, falls back to
 * convertLegacyFormats, and passes the result through RoutingConfig.apply. The legacy path handles
 * hysteria2 links, a versioned WireGuard JSON profile, ready-made JSON configs whose TUN inbound
 * it patches, and plain or Base64 lists of vless/trojan links. Each link becomes an outbound
 * tagged proxy that buildConfig wraps, and several links are merged under one urltest selector.
 * isUsableConfig later checks a stored config against the bypass flag and the expected TUN layout,
 * and the shared json instance parses and encodes everything.
 */
package app.profile

import okhttp3.OkHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import su.bravavo.android.sync.Hysteria2Config
import su.bravavo.android.sync.MultiCountryConfig
import su.bravavo.android.sync.RoutingConfig
import uri.ProfileUriParser
import java.net.URISyntaxException
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * A singleton whose only shared values are the json instance and httpClient, each built once on
 * first access of the object.
 */
object ProfileConverter {
    /**
     * Used for every parse and encode here; isLenient lets parseToJsonElement accept loosely
     * quoted input, and encoding gives compact output.
     */
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Moves the blocking fetch onto the IO dispatcher so a main-thread caller does not block, and
     * hands back SubscriptionFetcher's Result unchanged, failure included.
     */
    @JvmName("fetch")
    suspend fun fetch(subscriptionUrl: String, bypass: Boolean, extraHeaders: Map<String, String>, httpClient: OkHttpClient): Result<String> =
        withContext(Dispatchers.IO) {
            SubscriptionFetcher(subscriptionUrl, httpClient, bypass, extraHeaders).fetch()
        }

    /**
     * callTimeout of 25 s caps the whole call, redirects included, while the 12 s connect and 20 s
     * read timeouts bound single phases; redirects are followed, including switches between HTTP
     * and HTTPS.
     */
    val httpClient: OkHttpClient = OkHttpClient.Builder().let { builder ->
        val unit = TimeUnit.SECONDS
        builder.connectTimeout(12L, unit)
        builder.readTimeout(20L, unit)
        builder.callTimeout(25L, unit)
        builder.followRedirects(true)
        builder.followSslRedirects(true)
        builder.build()
    }

    /**
     * Wraps one outbound into a full config with TUN inbound, DNS, direct and block outbounds and
     * route rules. The outbound must carry the tag proxy, because route.final and the DNS detour
     * both name that tag. serverAddress matters only when it is a dotted IPv4 literal, and bypass
     * adds the BypassPackages list as excluded apps.
     */
    fun buildConfig(
        outbound: JsonObject,
        serverAddress: String,
        bypass: Boolean
    ): String {
        // Kept mutable so the exclusions below can be added before it becomes a JsonObject; the
        // default TUN address and mtu 1280 are the values isUsableConfig later checks on an owned
        // TUN.
        val tun = mutableMapOf<String, JsonElement>(
            "type" to JsonPrimitive("tun"),
            "tag" to JsonPrimitive("tun-in-secray-v4"),
            "address" to JsonArray(listOf(JsonPrimitive("172.19.0.1/30"), JsonPrimitive("fdfe:dcba:9876::1/126"))),
            "mtu" to JsonPrimitive(1280),
            "auto_route" to JsonPrimitive(true),
            "strict_route" to JsonPrimitive(true),
            "route_address" to JsonArray(listOf(JsonPrimitive("0.0.0.0/0"), JsonPrimitive("::/0"))),
            "stack" to JsonPrimitive("mixed"),
            "udp_timeout" to JsonPrimitive("5m")
        )
        // Matches only when the whole string is four dot-separated groups of one to three digits;
        // such a server gets a /32 route exclusion, so traffic to the proxy server itself stays
        // off the TUN, while a hostname gets none.
        val ipv4Pattern = Pattern.compile("""\d{1,3}(?:\.\d{1,3}){3}""")
        if (ipv4Pattern.matcher(serverAddress).matches()) {
            tun["route_exclude_address"] = buildJsonArray { add(JsonPrimitive("$serverAddress/32")) }
        }
        // With bypass on, every app in BypassPackages is kept out of the TUN.
        if (bypass) {
            tun["exclude_package"] = buildJsonArray { BypassPackages.bypassPackages.forEach { add(JsonPrimitive(it)) } }
        }
        val config = buildJsonObject {
            put("log", buildJsonObject { put("level", JsonPrimitive("warn")) })
            // Queries end at the server tagged cloudflare, which is reached through the proxy
            // outbound via detour; the local server is the route's default_domain_resolver below,
            // used to resolve outbound hostnames.
            put("dns", buildJsonObject {
                put("servers", buildJsonArray {
                    add(buildJsonObject {
                        put("tag", JsonPrimitive("local"))
                        put("type", JsonPrimitive("local"))
                    })
                    add(buildJsonObject {
                        put("tag", JsonPrimitive("cloudflare"))
                        put("type", JsonPrimitive("udp"))
                        put("server", JsonPrimitive("1.1.1.1"))
                        put("server_port", JsonPrimitive(53))
                        put("detour", JsonPrimitive("proxy"))
                    })
                })
                put("rules", JsonArray(emptyList()))
                put("final", JsonPrimitive("cloudflare"))
                put("strategy", JsonPrimitive("prefer_ipv4"))
                put("disable_cache", JsonPrimitive(false))
                put("cache_capacity", JsonPrimitive(4096))
                put("reverse_mapping", JsonPrimitive(true))
            })
            // The given outbound comes first. The multi-profile merge in convertLegacyFormats
            // depends on this position: it reads outbounds.first() as the profile and keeps the
            // rest as the shared outbounds.
            put("inbounds", buildJsonArray { add(JsonObject(tun)) })
            put("outbounds", buildJsonArray {
                add(outbound)
                add(buildJsonObject { put("type", JsonPrimitive("direct")); put("tag", JsonPrimitive("direct")) })
                add(buildJsonObject { put("type", JsonPrimitive("block")); put("tag", JsonPrimitive("block")) })
            })
            // Rules apply in order: traffic that is DNS by protocol or by port 53 is hijacked to
            // the DNS module, private destinations go direct, and everything else falls through to
            // the final outbound proxy.
            put("route", buildJsonObject {
                put("rules", buildJsonArray {
                    add(buildJsonObject {
                        put("type", JsonPrimitive("logical"))
                        put("mode", JsonPrimitive("or"))
                        put("rules", buildJsonArray {
                            add(buildJsonObject { put("protocol", JsonPrimitive("dns")) })
                            add(buildJsonObject { put("port", JsonPrimitive(53)) })
                        })
                        put("action", JsonPrimitive("hijack-dns"))
                    })
                    add(buildJsonObject {
                        put("ip_is_private", JsonPrimitive(true))
                        put("outbound", JsonPrimitive("direct"))
                    })
                })
                put("auto_detect_interface", JsonPrimitive(true))
                put("default_domain_resolver", JsonPrimitive("local"))
                put("final", JsonPrimitive("proxy"))
            })
        }
        return json.encodeToString(JsonObject.serializer(), config)
    }

    /**
     * Returns null for plain TCP so callers leave out the transport key, while an unknown type
     * throws via error and aborts the whole conversion. Matching ignores case, so WS builds a ws
     * transport whose path is the path parameter or / and whose Host header is the host parameter
     * or the server host.
     */
    fun transportOf(type: String, params: Map<String, List<String>>, host: String): JsonObject? =
        when (type.lowercase()) {
            "",
            "tcp",
            "raw" -> null
            "ws", "websocket" -> buildJsonObject {
                put("type", JsonPrimitive("ws"))
                put("path", JsonPrimitive(params.firstValue("path") ?: "/"))
                put("headers", buildJsonObject { put("Host", JsonPrimitive(params.firstValue("host") ?: host)) })
            }
            "grpc" -> buildJsonObject {
                put("type", JsonPrimitive("grpc"))
                put("service_name", JsonPrimitive(params.firstValue("serviceName", "service_name") ?: ""))
            }
            else -> error("Unsupported transport: $type")
        }

    /**
     * Tries the names in order and returns the first value found. Each name is looked up exactly,
     * then case-insensitively across all entries, so firstValue("sni", "peer") on {SNI=[a.com]}
     * gives a.com. A name whose list is empty counts as missing, and the next name is tried.
     */
    fun Map<String, List<String>>.firstValue(vararg names: String): String? = names.firstNotNullOfOrNull { name ->
        (get(name) ?: entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value)?.firstOrNull()
    }

    /**
     * The port defaults to 443 when the parser reports no positive port. TLS with uTLS is always
     * on: sni or peer sets the server name and falls back to the host, and fp or fingerprint
     * defaults to chrome. A blank password or host throws IllegalStateException from check.
     */
    @Throws(URISyntaxException::class)
    fun convertTrojan(uri: String, bypass: Boolean): String {
        val url = ProfileUriParser.parse(uri)
        val host = url.host.orEmpty()
        val port = if (url.port > 0) url.port else 443
        val password = url.userInfo
        check(password.isNotBlank() && host.isNotBlank() && port in 1..65535) { "Invalid Trojan profile" }
        val query = url.query
        
        // Minimal TLS for Trojan
        val tls = buildJsonObject {
            put("enabled", JsonPrimitive(true))
            put("server_name", JsonPrimitive(query.firstValue("sni", "peer") ?: host))
            put("utls", buildJsonObject {
                put("enabled", JsonPrimitive(true))
                put("fingerprint", JsonPrimitive(query.firstValue("fp", "fingerprint") ?: "chrome"))
            })
        }
        
        val outbound = buildJsonObject {
            put("type", JsonPrimitive("trojan"))
            put("tag", JsonPrimitive("proxy"))
            put("server", JsonPrimitive(host))
            put("server_port", JsonPrimitive(port))
            put("password", JsonPrimitive(password))
            put("domain_strategy", JsonPrimitive("prefer_ipv4"))
            put("connect_timeout", JsonPrimitive("8s"))
            put("tls", tls)
        }.toMutableMap()
        
        // type defaults to tcp, which transportOf maps to no transport key.
        transportOf(query.firstValue("type") ?: "tcp", query, host)?.let { outbound["transport"] = it }
        return buildConfig(JsonObject(outbound), host, bypass)
    }

    fun findProfileLinks(input: String): List<String> =
        Regex("""(?i)\b(?:vless|trojan)://[^\s"'<>]+""").findAll(input).map { it.value }.toList()

    /**
     * A null from MultiCountryConfig.buildIfSupported falls back to the legacy converters, and
     * whichever result comes out goes through RoutingConfig.apply with the same bypass flag.
     */
    fun convertRaw(raw: String, bypass: Boolean): String = RoutingConfig.apply(MultiCountryConfig.buildIfSupported(raw, bypass) ?: raw.convertLegacyFormats(bypass), bypass)

    /**
     * Picks a branch by the input's shape: a hysteria2 link, a JSON object, or anything else
     * treated as subscription text. Failures are thrown, not returned.
     */
    private fun String.convertLegacyFormats(bypass: Boolean): String {
        val uri = this
        if (uri.startsWith("hysteria2://", true)) return Hysteria2Config.build(uri, bypass)
        // Malformed JSON throws from parseToJsonElement, and a top-level value that is not an
        // object throws from jsonObject.
        if (uri.startsWith("{")) {
            val root = json.parseToJsonElement(uri).jsonObject
            // Only version 1 profiles with transport wireguard are built here; the version may be
            // written as a number or a string, and any other JSON falls through to the
            // ready-config branch below.
            if (root["secray_profile_version"]?.jsonPrimitive?.content?.toIntOrNull() == 1 &&
                root["transport"]?.jsonPrimitive?.content.equals("wireguard", ignoreCase = true)) {
                val localAddress = root.requireField("address")
                val privateKey = root.requireField("private_key")
                val server = root.requireField("server")
                // server_port must parse as an integer in 1..65535; a missing, non-numeric or
                // out-of-range value throws.
                val port = (root["server_port"]?.jsonPrimitive?.content?.toIntOrNull()
                    ?: error("Invalid WireGuard profile field: server_port"))
                    .takeIf { it in 1..65535 } ?: error("Invalid WireGuard server port")
                val peerPublicKey = root.requireField("peer_public_key")
                // A missing or empty list falls back to the default route and the code's default
                // DNS server; only the first DNS entry is used below.
                val allowedIps = root.getStringList("allowed_ips").ifEmpty { listOf("0.0.0.0/0") }
                val dnsServers = root.getStringList("dns").ifEmpty { listOf("1.1.1.1") }
                // mtu is clamped, so 9000 becomes 1500 and 1000 becomes 1200, with 1280 when
                // absent or non-numeric. keepalive is clamped to 0..65535 and defaults to 25, and
                // 0 leaves the field off the peer.
                val mtu = root["mtu"]?.jsonPrimitive?.content?.toIntOrNull()?.coerceIn(1200, 1500) ?: 1280
                val keepalive = root["persistent_keepalive_interval"]?.jsonPrimitive?.content?.toIntOrNull()?.coerceIn(0, 65535) ?: 25
                // This TUN is IPv4 only, unlike buildConfig's dual-stack one, and its own mtu
                // stays 1280 whatever mtu the WireGuard endpoint gets.
                val tun = mutableMapOf<String, JsonElement>(
                    "type" to JsonPrimitive("tun"), "tag" to JsonPrimitive("tun-in-secray-v4"),
                    "address" to JsonArray(listOf(JsonPrimitive("172.19.0.1/30"))),
                    "mtu" to JsonPrimitive(1280), "auto_route" to JsonPrimitive(true), "strict_route" to JsonPrimitive(true),
                    "route_address" to JsonArray(listOf(JsonPrimitive("0.0.0.0/0"))),
                    "stack" to JsonPrimitive("mixed"), "udp_timeout" to JsonPrimitive("5m")
                )
                // The same literal-IPv4 exclusion as in buildConfig, applied to the WireGuard
                // server.
                val ipv4Pattern = Pattern.compile("""\d{1,3}(?:\.\d{1,3}){3}""")
                if (ipv4Pattern.matcher(server).matches()) {
                    tun["route_exclude_address"] = buildJsonArray { add(JsonPrimitive("$server/32")) }
                }
                if (bypass) {
                    tun["exclude_package"] = buildJsonArray { BypassPackages.bypassPackages.forEach { add(JsonPrimitive(it)) } }
                }
                val endpoint = mutableMapOf<String, JsonElement>(
                    "address" to JsonPrimitive(server),
                    "port" to JsonPrimitive(port),
                    "public_key" to JsonPrimitive(peerPublicKey),
                    "allowed_ips" to JsonArray(allowedIps.map { JsonPrimitive(it) })
                )
                if (keepalive > 0) endpoint["persistent_keepalive_interval"] = JsonPrimitive(keepalive)
                // WireGuard goes under endpoints rather than outbounds, tagged wg-proxy.
                // route.final and the protected DNS detour both name this tag, and isUsableConfig
                // looks for exactly this type and tag pair.
                val wgEndpoint = buildJsonObject {
                    put("type", JsonPrimitive("wireguard")); put("tag", JsonPrimitive("wg-proxy"))
                    put("system", JsonPrimitive(false)); put("mtu", JsonPrimitive(mtu))
                    put("address", JsonArray(listOf(JsonPrimitive(localAddress))))
                    put("private_key", JsonPrimitive(privateKey))
                    put("peers", JsonArray(listOf(JsonObject(endpoint))))
                    put("udp_timeout", JsonPrimitive("5m"))
                }
                val tunJson = JsonObject(tun)
                val result = buildJsonObject {
                    put("log", buildJsonObject { put("level", JsonPrimitive("warn")) })
                    put("dns", buildJsonObject {
                        put("servers", buildJsonArray {
                            add(buildJsonObject { put("tag", JsonPrimitive("local")); put("type", JsonPrimitive("local")) })
                            add(buildJsonObject { put("tag", JsonPrimitive("protected")); put("type", JsonPrimitive("udp"))
                                put("server", JsonPrimitive(dnsServers.first())); put("server_port", JsonPrimitive(53))
                                put("detour", JsonPrimitive("wg-proxy")) })
                        })
                        put("rules", JsonArray(emptyList()))
                        put("final", JsonPrimitive("protected")); put("strategy", JsonPrimitive("prefer_ipv4"))
                        put("disable_cache", JsonPrimitive(false)); put("cache_capacity", JsonPrimitive(4096))
                        put("reverse_mapping", JsonPrimitive(true))
                    })
                    put("inbounds", buildJsonArray { add(tunJson) })
                    put("endpoints", buildJsonArray { add(wgEndpoint) })
                    put("outbounds", buildJsonArray {
                        add(buildJsonObject { put("type", JsonPrimitive("direct")); put("tag", JsonPrimitive("direct")) })
                        add(buildJsonObject { put("type", JsonPrimitive("block")); put("tag", JsonPrimitive("block")) })
                    })
                    put("route", buildJsonObject {
                        put("rules", buildJsonArray {
                            add(buildJsonObject {
                                put("type", JsonPrimitive("logical")); put("mode", JsonPrimitive("or"))
                                put("rules", buildJsonArray {
                                    add(buildJsonObject { put("protocol", JsonPrimitive("dns")) })
                                    add(buildJsonObject { put("port", JsonPrimitive(53)) })
                                })
                                put("action", JsonPrimitive("hijack-dns"))
                            })
                            add(buildJsonObject { put("ip_is_private", JsonPrimitive(true)); put("outbound", JsonPrimitive("direct")) })
                        })
                        put("auto_detect_interface", JsonPrimitive(true))
                        put("default_domain_resolver", JsonPrimitive("local"))
                        put("final", JsonPrimitive("wg-proxy"))
                    })
                }
                return json.encodeToString(JsonObject.serializer(), result)
            }
            // Any other JSON is taken as a ready config. It is rejected when an outbound object
            // has a protocol key, which marks the foreign format named in the message; a missing
            // outbounds array passes.
            val rawConfig = json.parseToJsonElement(uri).jsonObject
            require(rawConfig["outbounds"]?.jsonArray?.none { it is JsonObject && it.containsKey("protocol") } != false) { "Xray JSON is not a sing-box profile" }
            // Only TUN inbounds without include_package are rewritten. If none qualifies, the
            // input string is returned as it came, not re-encoded.
            rawConfig["inbounds"]?.jsonArray?.let { inbounds ->
                var changed = false
                val patched = inbounds.map { element ->
                    val inbound = element as? JsonObject ?: return@map element
                    if (inbound["type"]?.jsonPrimitive?.content != "tun" || inbound.containsKey("include_package")) return@map element
                    changed = true
                    // With bypass on, BypassPackages are appended to the existing exclusions
                    // without duplicates; with bypass off they are removed, so [a, b] with b in
                    // the list becomes [a]. An empty result removes the key entirely.
                    val values = (inbound["exclude_package"]?.jsonArray?.map { it.jsonPrimitive.content }?.toMutableList() ?: mutableListOf())
                        .let { if (bypass) (it + BypassPackages.bypassPackages).distinct() else it.filterNot { it in BypassPackages.bypassPackages } }
                    val packages = values
                    val patchedInbound = inbound.toMutableMap()
                    if (packages.isEmpty()) {
                        patchedInbound.remove("exclude_package")
                    } else {
                        patchedInbound["exclude_package"] = buildJsonArray { packages.forEach { add(JsonPrimitive(it)) } }
                    }
                    JsonObject(patchedInbound)
                }
                // Rebuilds the root in its original key order and swaps in only the patched
                // inbounds.
                return if (changed) json.encodeToString(JsonObject.serializer(), buildJsonObject {
                    rawConfig.forEach { (key, value) -> put(key, if (key == "inbounds") JsonArray(patched) else value) }
                }) else this@convertLegacyFormats
            }
            return this@convertLegacyFormats
        }

        // Links are gathered both by regex over the whole text and line by line, and the same is
        // done again on a Base64 decoding of the text; duplicates are removed afterwards.
        val links = mutableListOf<String>()
        links += findProfileLinks(uri)
        links += uri.lineSequence()
            .map { it.trim() }
            .filter { it.startsWith("vless://", ignoreCase = true) || it.startsWith("trojan://", ignoreCase = true) }
        // Whitespace is stripped and = padding is added up to a multiple of four before decoding,
        // so a length of 10 gets two = signs. The standard alphabet is tried before the URL-safe
        // one; if both fail, decoded equals the input and the second pass is skipped.
        val compact = uri.filterNot { it.isWhitespace() }
        val padded = compact + "=".repeat((4 - compact.length % 4) % 4)
        val decoded = listOf(Base64.getDecoder(), Base64.getUrlDecoder())
            .firstNotNullOfOrNull { decoder -> runCatching { String(decoder.decode(padded), StandardCharsets.UTF_8) }.getOrNull() }
            ?: uri
        if (decoded != uri) {
            links += findProfileLinks(decoded)
            links += decoded.lineSequence()
                .map { it.trim() }
                .filter { it.startsWith("vless://", ignoreCase = true) || it.startsWith("trojan://", ignoreCase = true) }
        }
        // Entities for & and quotes are decoded, only entries that still start with a supported
        // scheme are kept, and distinct keeps the first occurrence of each.
        val profileLinks = links
            .map { it.replace("&amp;", "&").replace("&quot;", "\"").replace("&#34;", "\"").replace("&#39;", "'").replace("&apos;", "'").trim() }
            .filter { it.startsWith("vless://", ignoreCase = true) || it.startsWith("trojan://", ignoreCase = true) }
            .distinct()
        // More than 32 distinct links throws IllegalArgumentException before any link is
        // converted.
        require(profileLinks.size <= 32) { "Too many subscription profiles" }
        // Builds one VLESS outbound tagged proxy and wraps it with buildConfig. The user part must
        // equal its own canonical UUID form, ignoring case, so short forms like 1-2-3-4-5 are
        // rejected even though fromString parses them. Empty or none security adds no TLS block,
        // while tls and reality both enable TLS with uTLS.
        fun vless(vless: String): String {
            val url = ProfileUriParser.parse(vless)
            val host = url.host.orEmpty()
            val port = if (url.port > 0) url.port else 443
            val id = url.userInfo
            check(id.isNotBlank() && host.isNotBlank() && port in 1..65535) { "Invalid VLESS profile" }
            require(runCatching { UUID.fromString(id).toString().equals(id, ignoreCase = true) }.getOrDefault(false)) { "Invalid VLESS UUID" }
            val query = url.query
            val security = query.firstValue("security").orEmpty()
            val tlsEnabled = security.equals("tls", true) || security.equals("reality", true)
            val serverName = query.firstValue("sni", "serverName") ?: host
            val fingerprint = query.firstValue("fp", "fingerprint") ?: "chrome"
            val realityPublicKey = query.firstValue("pbk", "publicKey")
            val shortId = query.firstValue("sid").orEmpty()
            val flow = query.firstValue("flow").orEmpty()
            val networkType = query.firstValue("type") ?: "tcp"
            require(security.lowercase() in setOf("", "none", "tls", "reality")) { "Unsupported VLESS security" }
            require(flow in setOf("", "xtls-rprx-vision")) { "Unsupported VLESS flow" }
            // The Vision flow needs TLS or reality on a TCP-like network, so flow=xtls-rprx-vision
            // with type=ws is rejected.
            require(flow.isEmpty() || tlsEnabled && networkType.lowercase() in setOf("tcp", "raw", "")) { "Vision requires TCP and TLS" }
            
            val outbound = mutableMapOf<String, JsonElement>(
                "type" to JsonPrimitive("vless"), "tag" to JsonPrimitive("proxy"),
                "server" to JsonPrimitive(host), "server_port" to JsonPrimitive(port),
                "uuid" to JsonPrimitive(id), "packet_encoding" to JsonPrimitive("xudp"),
                "domain_strategy" to JsonPrimitive("prefer_ipv4"),
                "connect_timeout" to JsonPrimitive("8s")
            )
            if (flow.isNotEmpty()) outbound["flow"] = JsonPrimitive(flow)
            if (tlsEnabled) {
                val tls = mutableMapOf<String, JsonElement>(
                    "enabled" to JsonPrimitive(true), "server_name" to JsonPrimitive(serverName),
                    "utls" to buildJsonObject {
                        put("enabled", JsonPrimitive(true))
                        put("fingerprint", JsonPrimitive(fingerprint))
                    }
                )
                // Reality needs a public key that decodes with the URL-safe alphabet to exactly 32
                // bytes, and a short ID of even length, at most 16 hex characters; an empty short
                // ID passes.
                if (security.equals("reality", true)) {
                    require(!realityPublicKey.isNullOrBlank() && runCatching {
                        Base64.getUrlDecoder().decode(realityPublicKey).size == 32
                    }.getOrDefault(false)) { "Invalid Reality public key" }
                    require(shortId.length <= 16 && shortId.length % 2 == 0 && shortId.all { it in "0123456789abcdefABCDEF" }) { "Invalid Reality short ID" }
                    if (!realityPublicKey.isNullOrBlank()) tls["reality"] = buildJsonObject {
                        put("enabled", JsonPrimitive(true))
                        put("public_key", JsonPrimitive(realityPublicKey))
                        put("short_id", JsonPrimitive(query.firstValue("sid") ?: shortId))
                    }
                }
                outbound["tls"] = JsonObject(tls)
            }
            transportOf(networkType, query, host)?.let { outbound["transport"] = it }
            return buildConfig(JsonObject(outbound), host, bypass)
        }
        // Links are converted in order, and one failing link throws and fails the whole
        // subscription.
        val resolvedConfigs = profileLinks.map { uriString ->
            when {
                uriString.startsWith("trojan://", ignoreCase = true) -> convertTrojan(uriString, bypass)
                uriString.startsWith("vless://", ignoreCase = true) -> vless(uriString)
                else -> error("Unsupported profile type")
            }
        }
        // Reached only when no link was found, since each link either converts or throws.
        check(resolvedConfigs.isNotEmpty()) { "No supported VLESS/Trojan profile found in subscription" }

        // A single profile is returned as built. With several, the first config supplies every key
        // except outbounds, which are rebuilt.
        if (resolvedConfigs.size == 1) return resolvedConfigs.first()

        val firstConfig = json.parseToJsonElement(resolvedConfigs.first()).jsonObject
        val mutableRootMap = firstConfig.toMutableMap()

        // Each config's first outbound is its profile and is renamed profile-0, profile-1 and so
        // on, keeping tags unique; its other keys are copied in their original order.
        val allOutbounds = resolvedConfigs.mapIndexed { index, cfgStr ->
            val outbound = json.parseToJsonElement(cfgStr).jsonObject["outbounds"]!!.jsonArray.first().jsonObject
            val newTag = "profile-$index"
            buildJsonObject {
                for ((k, v) in outbound) {
                    if (k == "tag") {
                        put("tag", JsonPrimitive(newTag))
                    } else {
                        put(k, v)
                    }
                }
                if (!outbound.containsKey("tag")) {
                    put("tag", JsonPrimitive(newTag))
                }
            }
        }

        // After its first entry, the first config's outbounds are the shared direct and block
        // outbounds, kept once.
        val otherOutbounds = firstConfig["outbounds"]!!.jsonArray

        // The urltest selector takes the tag proxy, so the first config's route.final and DNS
        // detour now reach whichever profile it selects; it re-tests every 3 minutes with
        // tolerance 80 and leaves existing connections open.
        val urlTestOutbound = JsonObject(buildJsonObject {
            put("type", JsonPrimitive("urltest"))
            put("tag", JsonPrimitive("proxy"))
            put("outbounds", JsonArray(allOutbounds.map { it["tag"]!! }))
            put("url", JsonPrimitive("https://www.gstatic.com/generate_204"))
            put("interval", JsonPrimitive("3m"))
            put("tolerance", JsonPrimitive(80))
            put("interrupt_exist_connections", JsonPrimitive(false))
        }.toMutableMap())

        val newOutbounds = buildList {
            add(urlTestOutbound)
            addAll(allOutbounds)
            addAll(otherOutbounds.drop(1))
        }
        mutableRootMap["outbounds"] = JsonArray(newOutbounds)

        return json.encodeToString(JsonObject.serializer(), JsonObject(mutableRootMap))
    }

    /**
     * Checks that a stored config still matches what this code and RoutingConfig produce for the
     * given bypass flag. RoutingConfig.isCurrent is consulted first, and any parse error or
     * unexpected JSON shape yields false through runCatching.
     */
    fun isUsableConfig(rawConfigJson: String, bypass: Boolean): Boolean {
        if (!RoutingConfig.isCurrent(rawConfigJson)) return false
        if (rawConfigJson.isBlank()) return false
        return runCatching {
            val root = json.parseToJsonElement(rawConfigJson).jsonObject
            val inbounds = root["inbounds"]?.jsonArray?.mapNotNull { it as? JsonObject }
                ?.filter { it["type"]?.jsonPrimitive?.content == "tun" }.orEmpty()
            // With no TUN inbound there is nothing here to verify, so the config counts as usable
            // and the bypass checks are skipped.
            if (inbounds.isEmpty()) return@runCatching true
            val finalOutbound = root["route"]?.jsonObject?.get("final")?.jsonPrimitive?.content
            val hasProxy = finalOutbound == "proxy" && root["outbounds"]?.jsonArray?.mapNotNull { it as? JsonObject }
                ?.any { it["tag"]?.jsonPrimitive?.content == "proxy" } == true
            val hasWireGuard = finalOutbound == "wg-proxy" && root["endpoints"]?.jsonArray?.mapNotNull { it as? JsonObject }
                ?.any { it["type"]?.jsonPrimitive?.content == "wireguard" && it["tag"]?.jsonPrimitive?.content == "wg-proxy" } == true
            // With a valid final route, a TUN on the default address must be the current template
            if (hasProxy || hasWireGuard) {
                val usesDefaultAddress = inbounds.any { inbound ->
                    inbound["address"]?.jsonArray?.any { it.jsonPrimitive.content == "172.19.0.1/30" } == true
                }
                if (usesDefaultAddress) {
                    // Only the first TUN inbound is checked, and mtu is compared as text, so it
                    // must be written exactly as 1280.
                    val ownedTun = inbounds.first()["tag"]?.jsonPrimitive?.content == RoutingConfig.TUN_TAG &&
                        inbounds.first()["mtu"]?.jsonPrimitive?.content == "1280"
                    if (!ownedTun) return@runCatching false
                }
            }
            // Exclusions are pooled across all TUN inbounds.
            val excluded = inbounds.flatMap { inbound -> inbound["exclude_package"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty() }.toSet()
            // No bypass package may be excluded (RoutingConfig strips them), and the managed
            // smart-routing outbound is there exactly when bypass is on.
            val bypassValid = BypassPackages.bypassPackages.none(excluded::contains) &&
                root["outbounds"]?.jsonArray?.any { (it as? JsonObject)?.get("tag")?.jsonPrimitive?.content == RoutingConfig.DIRECT } == bypass
            bypassValid
        }.getOrDefault(false)
    }

    /**
     * Returns the trimmed text of a primitive field. A missing or blank field throws
     * IllegalStateException naming it, and a non-primitive value throws from jsonPrimitive
     * instead.
     */
    fun JsonObject.requireField(name: String): String =
        this[name]?.jsonPrimitive?.content?.trim().orEmpty().also {
            check(it.isNotEmpty()) { "Missing WireGuard profile field: $name" }
        }

    /**
     * A missing field or a non-array gives an empty list. Within an array, non-primitive elements
     * and blank strings are skipped, so ["a", "", {}] gives [a].
     */
    fun JsonObject.getStringList(name: String): List<String> =
        (this[name] as? JsonArray)?.mapNotNull {
            runCatching { it.jsonPrimitive.content.trim() }
                .getOrNull()
                ?.takeIf(String::isNotEmpty)
        }.orEmpty()
}
