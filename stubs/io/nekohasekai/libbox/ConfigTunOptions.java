// Stand-in for the sing-box Go core (libbox), written for this project's tests and JVM host.
// It is not the real library: only the members the app calls, with small real behaviour.
package io.nekohasekai.libbox;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TunOptions read from a tun inbound: "address", "mtu" (1500 when absent), "auto_route",
 * "route_address", "route_exclude_address", "include_package" and "exclude_package". Route
 * ranges are route_address (or the whole family when the tun has an address of it) minus the
 * excluded prefixes. The DNS server is the address after the tun's first IPv4 (else IPv6)
 * address when that is still a host inside its prefix, otherwise empty. The HTTP proxy is the
 * tun's "platform.http_proxy": "enabled", "server", "server_port" and "bypass_domain".
 */
final class ConfigTunOptions implements TunOptions {
    private final List<RoutePrefix> inet4Address = new ArrayList<>();
    private final List<RoutePrefix> inet6Address = new ArrayList<>();
    private final List<RoutePrefix> inet4Route = new ArrayList<>();
    private final List<RoutePrefix> inet6Route = new ArrayList<>();
    private final List<RoutePrefix> inet4Exclude = new ArrayList<>();
    private final List<RoutePrefix> inet6Exclude = new ArrayList<>();
    private final List<RoutePrefix> inet4Range;
    private final List<RoutePrefix> inet6Range;
    private final List<String> includePackage;
    private final List<String> excludePackage;
    private final List<String> httpProxyBypassDomain;
    private final boolean httpProxyEnabled;
    private final String httpProxyServer;
    private final int httpProxyServerPort;
    private final String dnsServer;
    private final int mtu;
    private final boolean autoRoute;

    ConfigTunOptions(JSONObject tun) {
        for (String value : strings(tun, "address")) (isV6(value) ? inet6Address : inet4Address).add(parse(value, false));
        for (String value : strings(tun, "route_address")) (isV6(value) ? inet6Route : inet4Route).add(parse(value, true));
        for (String value : strings(tun, "route_exclude_address")) (isV6(value) ? inet6Exclude : inet4Exclude).add(parse(value, true));
        includePackage = strings(tun, "include_package");
        excludePackage = strings(tun, "exclude_package");
        JSONObject platform = tun.optJSONObject("platform");
        JSONObject httpProxy = platform == null ? null : platform.optJSONObject("http_proxy");
        if (httpProxy == null) httpProxy = new JSONObject();
        httpProxyBypassDomain = strings(httpProxy, "bypass_domain");
        httpProxyEnabled = httpProxy.optBoolean("enabled", false);
        httpProxyServer = httpProxy.optString("server", "");
        httpProxyServerPort = httpProxy.optInt("server_port", 0);
        mtu = tun.optInt("mtu", 1500);
        if (mtu <= 0) throw new IllegalArgumentException("Invalid config: tun mtu " + mtu);
        autoRoute = tun.optBoolean("auto_route", false);
        inet4Range = autoRoute ? range(inet4Route, inet4Exclude, !inet4Address.isEmpty(), 32) : Collections.emptyList();
        inet6Range = autoRoute ? range(inet6Route, inet6Exclude, !inet6Address.isEmpty(), 128) : Collections.emptyList();
        String dns = nextHost(inet4Address, 32);
        dnsServer = dns != null ? dns : nextHost(inet6Address, 128);
    }

    @Override public RoutePrefixIterator getInet4Address() { return prefixes(inet4Address); }
    @Override public RoutePrefixIterator getInet6Address() { return prefixes(inet6Address); }
    @Override public RoutePrefixIterator getInet4RouteAddress() { return prefixes(inet4Route); }
    @Override public RoutePrefixIterator getInet6RouteAddress() { return prefixes(inet6Route); }
    @Override public RoutePrefixIterator getInet4RouteExcludeAddress() { return prefixes(inet4Exclude); }
    @Override public RoutePrefixIterator getInet6RouteExcludeAddress() { return prefixes(inet6Exclude); }
    @Override public RoutePrefixIterator getInet4RouteRange() { return prefixes(inet4Range); }
    @Override public RoutePrefixIterator getInet6RouteRange() { return prefixes(inet6Range); }
    @Override public StringBox getDNSServerAddress() { return new StringBox(dnsServer); }
    @Override public int getMTU() { return mtu; }
    @Override public boolean getAutoRoute() { return autoRoute; }
    @Override public StringIterator getIncludePackage() { return strings(includePackage); }
    @Override public StringIterator getExcludePackage() { return strings(excludePackage); }
    @Override public StringIterator getHTTPProxyBypassDomain() { return strings(httpProxyBypassDomain); }
    @Override public boolean isHTTPProxyEnabled() { return httpProxyEnabled; }
    @Override public String getHTTPProxyServer() { return httpProxyServer; }
    @Override public int getHTTPProxyServerPort() { return httpProxyServerPort; }

    /** A string or an array of strings. */
    private static List<String> strings(JSONObject object, String key) {
        List<String> out = new ArrayList<>();
        Object value = object.opt(key);
        if (value == null) return out;
        if (value instanceof String) {
            out.add((String) value);
            return out;
        }
        if (!(value instanceof JSONArray)) throw new IllegalArgumentException("Invalid config: tun \"" + key + "\" is not a list");
        JSONArray array = (JSONArray) value;
        for (int i = 0; i < array.length(); i++) {
            Object item = array.opt(i);
            if (!(item instanceof String)) throw new IllegalArgumentException("Invalid config: tun \"" + key + "\" holds a non-string");
            out.add((String) item);
        }
        return out;
    }

    private static boolean isV6(String value) {
        return value.indexOf(':') >= 0;
    }

    /** "a.b.c.d/n" or an address alone (a host prefix). Routes are masked to their prefix. */
    private static RoutePrefix parse(String value, boolean mask) {
        int slash = value.indexOf('/');
        String host = slash < 0 ? value : value.substring(0, slash);
        int bits = isV6(host) ? 128 : 32;
        if (!(isV6(host) ? host.matches("[0-9A-Fa-f:.]+") : host.matches("\\d{1,3}(\\.\\d{1,3}){3}")))
            throw new IllegalArgumentException("Invalid config: not an IP prefix: " + value);
        int prefix;
        try {
            prefix = slash < 0 ? bits : Integer.parseInt(value.substring(slash + 1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid config: not an IP prefix: " + value);
        }
        if (prefix < 0 || prefix > bits) throw new IllegalArgumentException("Invalid config: bad prefix length: " + value);
        BigInteger number = toNumber(host, bits, value);
        if (!mask) return new RoutePrefix(host, prefix);
        return new RoutePrefix(toText(number.andNot(hostMask(bits, prefix)), bits), prefix);
    }

    private static BigInteger toNumber(String host, int bits, String original) {
        try {
            byte[] bytes = InetAddress.getByName(host).getAddress();
            if (bytes.length * 8 != bits) throw new IllegalArgumentException("Invalid config: not an IP prefix: " + original);
            return new BigInteger(1, bytes);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Invalid config: not an IP prefix: " + original, e);
        }
    }

    private static String toText(BigInteger number, int bits) {
        byte[] raw = number.toByteArray();
        byte[] bytes = new byte[bits / 8];
        int copy = Math.min(raw.length, bytes.length);
        System.arraycopy(raw, raw.length - copy, bytes, bytes.length - copy, copy);
        try {
            return InetAddress.getByAddress(bytes).getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BigInteger hostMask(int bits, int prefix) {
        return BigInteger.ONE.shiftLeft(bits - prefix).subtract(BigInteger.ONE);
    }

    /** The routed prefixes minus the excluded ones, as a list of disjoint prefixes. */
    private static List<RoutePrefix> range(List<RoutePrefix> routes, List<RoutePrefix> excludes, boolean hasAddress, int bits) {
        List<RoutePrefix> base = new ArrayList<>(routes);
        if (base.isEmpty() && hasAddress) base.add(new RoutePrefix(toText(BigInteger.ZERO, bits), 0));
        List<BigInteger[]> cut = new ArrayList<>();
        for (RoutePrefix exclude : excludes) cut.add(bounds(exclude, bits));
        List<RoutePrefix> out = new ArrayList<>();
        for (RoutePrefix route : base) {
            BigInteger[] b = bounds(route, bits);
            subtract(b[0], route.prefix(), bits, cut, out);
        }
        return out;
    }

    /** {first, last} address of a prefix. */
    private static BigInteger[] bounds(RoutePrefix prefix, int bits) {
        BigInteger first = toNumber(prefix.address(), bits, prefix.toString()).andNot(hostMask(bits, prefix.prefix()));
        return new BigInteger[] {first, first.or(hostMask(bits, prefix.prefix()))};
    }

    private static void subtract(BigInteger first, int prefix, int bits, List<BigInteger[]> cut, List<RoutePrefix> out) {
        BigInteger last = first.or(hostMask(bits, prefix));
        boolean overlaps = false;
        for (BigInteger[] c : cut) {
            if (c[0].compareTo(first) <= 0 && c[1].compareTo(last) >= 0) return;
            if (c[0].compareTo(last) <= 0 && c[1].compareTo(first) >= 0) overlaps = true;
        }
        if (!overlaps) {
            out.add(new RoutePrefix(toText(first, bits), prefix));
            return;
        }
        subtract(first, prefix + 1, bits, cut, out);
        subtract(first.setBit(bits - prefix - 1), prefix + 1, bits, cut, out);
    }

    /** The address after the first one, if it is still a host (not the last address) of its prefix. */
    private static String nextHost(List<RoutePrefix> addresses, int bits) {
        if (addresses.isEmpty()) return null;
        RoutePrefix first = addresses.get(0);
        BigInteger[] b = bounds(first, bits);
        BigInteger next = toNumber(first.address(), bits, first.toString()).add(BigInteger.ONE);
        if (next.compareTo(b[1]) >= 0) return null;
        return toText(next, bits);
    }

    private static RoutePrefixIterator prefixes(List<RoutePrefix> list) {
        Iterator<RoutePrefix> iterator = list.iterator();
        return new RoutePrefixIterator() {
            @Override public RoutePrefix next() { return iterator.next(); }
            @Override public boolean hasNext() { return iterator.hasNext(); }
        };
    }

    private static StringIterator strings(List<String> list) {
        Iterator<String> iterator = list.iterator();
        return new StringIterator() {
            @Override public int len() { return list.size(); }
            @Override public boolean hasNext() { return iterator.hasNext(); }
            @Override public String next() { return iterator.next(); }
        };
    }
}
