// Stand-in for the sing-box Go core (libbox), written for this project's tests and JVM host.
// It is not the real library: only the members the app calls, with small real behaviour.
package io.nekohasekai.libbox;

/** Built by the core from the config's tun inbound and passed to PlatformInterface.openTun. */
public interface TunOptions {
    RoutePrefixIterator getInet4Address();

    RoutePrefixIterator getInet6Address();

    RoutePrefixIterator getInet4RouteAddress();

    RoutePrefixIterator getInet6RouteAddress();

    RoutePrefixIterator getInet4RouteExcludeAddress();

    RoutePrefixIterator getInet6RouteExcludeAddress();

    RoutePrefixIterator getInet4RouteRange();

    RoutePrefixIterator getInet6RouteRange();

    StringBox getDNSServerAddress();

    int getMTU();

    boolean getAutoRoute();

    StringIterator getIncludePackage();

    StringIterator getExcludePackage();

    StringIterator getHTTPProxyBypassDomain();

    boolean isHTTPProxyEnabled();

    String getHTTPProxyServer();

    int getHTTPProxyServerPort();
}
