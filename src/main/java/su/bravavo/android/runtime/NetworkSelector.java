/*
 * Picks the network the runtime should use: one with internet access that is not a VPN, preferring
 * networks the system has validated. choose gathers candidates in priority order (the active
 * network, the remembered one, the listener's network, then all others) and returns the first that
 * passes usable and is not marked lost, first among validated networks and then among any usable
 * ones. remember and forget change shared static state: one remembered network and a set of at
 * most 16 lost networks. Every public method synchronizes on the class, so choose never sees that
 * state half-updated.
 */
package su.bravavo.android.runtime;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.net.NetworkInterface;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** Underlying network selection with validation priority and lost-network memory. */
public final class NetworkSelector {
  /**
   * Networks reported lost, kept in insertion order so the oldest can be evicted first; choose
   * skips them until remember re-admits one or clear empties the set.
   */
  private static final Set<Network> LOST = new LinkedHashSet<>();
  /**
   * Last network passed to remember that was usable at that moment; it is dropped once it stops
   * being usable or is forgotten.
   */
  private static Network remembered;
  private NetworkSelector() {}

  public static synchronized Network choose(ConnectivityManager manager, Network listenerActive) {
    if (manager == null) return null;
    LinkedHashSet<Network> candidates = new LinkedHashSet<>();
    try {
      Network live = manager.getActiveNetwork();
      if (live != null) candidates.add(live);
      // Clearing a stale remembered network here keeps it out of later calls too, not just this
      // one.
      if (remembered != null && !usable(manager, remembered)) remembered = null;
      if (remembered != null) candidates.add(remembered);
      if (listenerActive != null) candidates.add(listenerActive);
      Network[] all = manager.getAllNetworks();
      // The LinkedHashSet drops duplicates but keeps first-seen order, so the active network stays
      // in front even though getAllNetworks lists it again.
      if (all != null) for (Network network : all) candidates.add(network);
    } catch (RuntimeException ignored) {
      // Candidates added before the failing call are kept, and the remembered network is still
      // offered unless it was already cleared above.
      if (remembered != null) candidates.add(remembered);
    }
    for (int pass = 0; pass < 2; pass++)
      for (Network network : candidates)
        // The first pass accepts only validated networks; the second pass accepts any usable one.
        if (!LOST.contains(network) && usable(manager, network)
            && (pass != 0 || validated(manager, network))) return network;
    return null;
  }

  public static synchronized void clear() { remembered = null; LOST.clear(); }
  /**
   * Marks a network lost until remember re-admits it.
   */
  public static synchronized void forget(Network network) {
    if (network == null) return;
    if (network.equals(remembered)) remembered = null;
    LOST.add(network);
    // Evicts the oldest entries, so adding a 17th network removes the first one added.
    while (LOST.size() > 16)
      LOST.remove(LOST.iterator().next());
  }
  public static synchronized void remember(ConnectivityManager manager, Network network) {
    // A network that is not usable right now is neither remembered nor removed from the lost set.
    if (network != null && usable(manager, network)) { LOST.remove(network); remembered = network; }
  }
  /**
   * Usable means capabilities are present, the network is not a VPN, has internet, is not behind a
   * captive portal, is not suspended on API 28 and later, and its interface name is still known
   * locally; any exception counts as unusable.
   */
  private static boolean usable(ConnectivityManager manager, Network network) {
    if (manager == null || network == null) return false;
    try {
      android.net.NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
      if (capabilities == null || capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)
          || !capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
          || capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL))
        return false;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          && !capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)) {
        return false;
      }
      LinkProperties properties = manager.getLinkProperties(network);
      String iface = properties == null ? null : properties.getInterfaceName();
      return iface != null && !iface.trim().isEmpty() && NetworkInterface.getByName(iface) != null;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Kept apart from usable so the first pass of choose can prefer validated networks.
   */
  private static boolean validated(ConnectivityManager manager, Network network) {
    try {
      android.net.NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
      return capabilities != null && capabilities.hasCapability(
          android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    } catch (RuntimeException ignored) {
      return false;
    }
  }
}
