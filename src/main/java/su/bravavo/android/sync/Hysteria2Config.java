package su.bravavo.android.sync;

import java.net.IDN;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Hysteria2Config {
    private Hysteria2Config() {
    }

    public static String build(String link, boolean vpnSession) {
        try {
            // The 16384 limit counts UTF-8 bytes, so a link with non-ASCII characters reaches it
            // at fewer characters.
            if (link == null || link.getBytes(StandardCharsets.UTF_8).length > 16384) {
                throw invalid("Ссылка Hysteria 2 пустая или слишком длинная.");
            }
            // Line breaks are removed anywhere in the link, not just at its ends, so a link
            // wrapped across lines still parses.
            String clean = link.trim().replace("\r", "").replace("\n", "");
            if (clean.length() == 0 || clean.indexOf('\\') >= 0) {
                throw invalid("Некорректная ссылка Hysteria 2.");
            }
            // Any whitespace or control character still present means an unencoded space.
            // Rejecting it here gives the specific message instead of the generic one from the
            // final catch.
            for (int index = 0; index < clean.length(); index++) {
                if (Character.isWhitespace(clean.charAt(index)) || Character.isISOControl(clean.charAt(index))) {
                    throw invalid("Пробелы внутри ссылки должны быть закодированы.");
                }
            }
            URI uri = new URI(clean);
            if (!"hysteria2".equalsIgnoreCase(uri.getScheme())
                    && !"hy2".equalsIgnoreCase(uri.getScheme())) {
                throw invalid("Некорректный протокол Hysteria 2.");
            }
            if (uri.getRawPath() != null && !uri.getRawPath().isEmpty()
                    && !"/".equals(uri.getRawPath())) {
                throw invalid("Путь после адреса Hysteria 2 не поддерживается.");
            }
            String server = host(uri.getHost());
            // -1 means the link has no port, so 443 is used; the range check rejects 0.
            int port = uri.getPort() == -1 ? 443 : uri.getPort();
            if (port < 1 || port > 65535) {
                throw invalid("Некорректный порт Hysteria 2.");
            }
            String password = decode(uri.getRawUserInfo());
            checkValue(password, 4096, "В ссылке отсутствует корректный пароль Hysteria 2.");

            Map<String, String> query = query(uri.getRawQuery());
            String rawSni = alias(query, "sni", "servername");
            // Without sni or servername, the TLS name falls back to the server host; a given name
            // goes through the same host normalisation.
            String serverName = rawSni.isEmpty() ? server : host(rawSni);
            boolean insecure;
            String rawInsecure = alias(query, "insecure", "allowinsecure");
            // Only 1, 0, true or false are accepted, with the words case-insensitive. A key with
            // an empty value, such as insecure=, is an error rather than false.
            if (!rawInsecure.isEmpty()) {
                if ("1".equals(rawInsecure) || "true".equalsIgnoreCase(rawInsecure)) {
                    insecure = true;
                } else if ("0".equals(rawInsecure) || "false".equalsIgnoreCase(rawInsecure)) {
                    insecure = false;
                } else {
                    throw invalid("Некорректное значение insecure.");
                }
            } else if (query.containsKey("insecure") || query.containsKey("allowinsecure")) {
                throw invalid("Не указано значение insecure.");
            } else {
                insecure = false;
            }

            JSONArray alpn = new JSONArray();
            String rawAlpn = query.get("alpn");
            // An absent alpn parameter means the list is just h3.
            if (rawAlpn == null) {
                alpn.put("h3");
            } else {
                // The -1 limit keeps trailing empty entries, so alpn=h3, yields an empty value
                // that checkValue rejects instead of dropping it.
                String[] values = rawAlpn.split(",", -1);
                if (values.length > 8) throw invalid("Слишком много значений ALPN.");
                for (String value : values) {
                    checkValue(value, 255, "Некорректный ALPN.");
                    for (int index = 0; index < value.length(); index++) {
                        // Each protocol name must be printable ASCII with no spaces, from 0x21 to
                        // 0x7e.
                        if (value.charAt(index) < 0x21 || value.charAt(index) > 0x7e) {
                            throw invalid("Некорректный ALPN.");
                        }
                    }
                    alpn.put(value);
                }
            }

            JSONObject tls = obj("enabled", true, "server_name", serverName,
                "insecure", insecure, "alpn", alpn);
            JSONObject outbound = obj("type", "hysteria2", "tag", "proxy", "server", server,
                "server_port", port, "password", password, "tls", tls,
                "domain_resolver", obj("server", "local", "strategy", "prefer_ipv4"),
                "connect_timeout", "12s");
            String obfs = query.containsKey("obfs") ? query.get("obfs") : "";
            String obfsPassword = alias(query, "obfs-password", "obfspassword");
            if (!obfs.isEmpty() && !"salamander".equals(obfs)) {
                throw invalid("Этот вид маскировки Hysteria 2 не поддерживается.");
            }
            // The two sides differ exactly when the type or the password appears without the
            // other, e.g. obfs=salamander alone, or obfs-password=x alone.
            if (("salamander".equals(obfs)) != !obfsPassword.isEmpty()) {
                throw invalid("Для Salamander нужны obfs=salamander и пароль маскировки.");
            }
            if (!obfsPassword.isEmpty()) {
                checkValue(obfsPassword, 4096, "Некорректный пароль маскировки.");
                outbound.put("obfs", obj("type", "salamander", "password", obfsPassword));
            }

            // The inbound captures all IPv4 and IPv6 traffic with strict routing through fixed /30
            // and /126 interface subnets.
            JSONObject tun = obj("type", "tun", "tag", "tun-in-secray-v4",
                "address", array("172.19.0.1/30", "fdfe:dcba:9876::1/126"),
                "mtu", 1280, "auto_route", true, "strict_route", true,
                "route_address", array("0.0.0.0/0", "::/0"),
                "stack", "mixed", "udp_timeout", "5m");
            // When the server is an IP literal, its /32 or /128 route is excluded from the tunnel
            // so traffic to the server itself stays outside it. Host names get no exclusion.
            String bypassRoute = literalCidr(server);
            if (bypassRoute != null) tun.put("route_exclude_address", array(bypassRoute));

            // DNS traffic, matched by protocol or port 53, is hijacked. The remote DNS server is
            // reached through the proxy outbound, private addresses go direct, and everything else
            // ends at proxy.
            return obj(
                "log", obj("level", "warn"),
                "dns", obj("servers", array(
                        obj("type", "local", "tag", "local"),
                        obj("type", "udp", "tag", "cloudflare", "server", "1.1.1.1",
                            "server_port", 53, "detour", "proxy")
                    ), "rules", new JSONArray(), "final", "cloudflare",
                    "strategy", "prefer_ipv4", "disable_cache", false,
                    "cache_capacity", 4096, "reverse_mapping", true),
                "inbounds", array(tun),
                "outbounds", array(outbound, obj("type", "direct", "tag", "direct")),
                "route", obj("rules", array(
                        obj("type", "logical", "mode", "or", "rules", array(
                                obj("protocol", "dns"), obj("port", 53)
                            ), "action", "hijack-dns"),
                        obj("ip_is_private", true, "outbound", "direct")
                    ), "auto_detect_interface", true,
                    "default_domain_resolver", "local", "final", "proxy")
            ).toString();
        } catch (IllegalArgumentException error) {
            // Validation errors pass through unchanged so their specific message survives, while
            // URI syntax and JSON failures become the generic message.
            throw error;
        } catch (Exception error) {
            throw invalid("Не удалось прочитать ссылку Hysteria 2. Проверьте её формат.");
        }
    }

    // A literal '+' stays a plus instead of being decoded as a space.
    private static String decode(String value) throws Exception {
        // A null part decodes to empty, so callers treat an absent value like a missing one.
        if (value == null) return "";
        return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
    }

    /**
     * Each pair needs a non-empty key before '=', so a= is accepted, but =x, a bare flag or a
     * trailing & (an empty pair) fails. Keys are lowercased, and order is kept.
     */
    private static Map<String, String> query(String rawQuery) throws Exception {
        Map<String, String> values = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) return values;
        for (String pair : rawQuery.split("&", -1)) {
            int index = pair.indexOf('=');
            if (index < 1) throw invalid("Некорректные параметры ссылки Hysteria 2.");
            String key = decode(pair.substring(0, index)).toLowerCase(Locale.ROOT);
            // Unknown keys are rejected rather than ignored, and a repeated key after lowercasing,
            // e.g. SNI=a&sni=b, is an error.
            if (!Arrays.asList("sni", "servername", "insecure", "allowinsecure", "alpn",
                    "obfs", "obfs-password", "obfspassword").contains(key)) {
                throw invalid("Ссылка Hysteria 2 содержит неподдерживаемые параметры.");
            }
            if (values.containsKey(key)) throw invalid("Параметры ссылки Hysteria 2 повторяются.");
            values.put(key, decode(pair.substring(index + 1)));
        }
        return values;
    }

    /**
     * Reads a parameter that has two accepted names. Both may appear only if their values are
     * equal, and absence yields an empty string, which callers treat as not set.
     */
    private static String alias(Map<String, String> query, String name, String legacy) {
        String current = query.get(name);
        String old = query.get(legacy);
        if (current != null && old != null && !current.equals(old)) {
            throw invalid("Параметры ссылки Hysteria 2 противоречат друг другу.");
        }
        return current != null ? current : old != null ? old : "";
    }

    /**
     * The limits count UTF-16 chars, not bytes; null, empty or over-limit values fail like control
     * characters do.
     */
    private static void checkValue(String value, int limit, String message) {
        if (value == null || value.isEmpty() || value.length() > limit) {
            throw invalid(message);
        }
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) {
                throw invalid(message);
            }
        }
    }

    /**
     * Bracketed IPv6 is unwrapped, IP literals are checked and returned as written, and names are
     * converted to lowercase ASCII.
     */
    private static String host(String raw) throws Exception {
        checkValue(raw, 253, "Некорректный адрес сервера Hysteria 2.");
        if (raw.startsWith("[") && raw.endsWith("]")) raw = raw.substring(1, raw.length() - 1);
        if (raw.indexOf('%') >= 0) {
            throw invalid("Адреса с идентификатором зоны не поддерживаются.");
        }
        if (raw.indexOf(':') >= 0) {
            // The character filter means getByName only sees literal text, and the literal must
            // parse to 16 bytes to be accepted as IPv6.
            if (!raw.matches("[0-9A-Fa-f:.]+")
                    || InetAddress.getByName(raw).getAddress().length != 16) {
                throw invalid("Некорректный IPv6-адрес.");
            }
            return raw;
        }
        if (raw.matches("[0-9.]+")) {
            if (!validIpv4(raw)) throw invalid("Некорректный IPv4-адрес.");
            return raw;
        }
        String ascii = IDN.toASCII(raw, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
        // One trailing dot of a fully qualified name is dropped, e.g. Example.COM. becomes
        // example.com.
        if (ascii.endsWith(".")) ascii = ascii.substring(0, ascii.length() - 1);
        if (ascii.length() == 0 || ascii.length() > 253) {
            throw invalid("Некорректное имя сервера.");
        }
        // Each label must have 1 to 63 letters, digits or hyphens, with no hyphen at either end.
        // The -1 split keeps the empty label from a..b, so it fails.
        for (String label : ascii.split("\\.", -1)) {
            if (!label.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")) {
                throw invalid("Некорректное имя сервера.");
            }
        }
        return ascii;
    }

    private static boolean validIpv4(String host) {
        if (!host.matches("[0-9]{1,3}(?:\\.[0-9]{1,3}){3}")) return false;
        for (String part : host.split("\\.")) {
            if (Integer.parseInt(part) > 255 || part.length() > 1 && part.charAt(0) == '0') {
                return false;
            }
        }
        return true;
    }

    private static String literalCidr(String host) {
        // host has already validated the value, so a colon means an IPv6 literal, and names fall
        // through to null.
        if (host.indexOf(':') >= 0) return host + "/128";
        return validIpv4(host) ? host + "/32" : null;
    }

    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }

    private static JSONArray array(Object... values) {
        JSONArray result = new JSONArray();
        for (Object value : values) result.put(value);
        return result;
    }

    private static JSONObject obj(Object... values) throws Exception {
        JSONObject result = new JSONObject();
        // Arguments alternate between a String key and its value, so the count must be even.
        for (int index = 0; index < values.length; index += 2) {
            result.put((String) values[index], values[index + 1]);
        }
        return result;
    }
}
