/*
 * Rewrites a JSON proxy-client configuration, held as a string, so that its single tun inbound is
 * tagged TUN_TAG and a fixed set of route rules, DNS rules, one direct outbound and one local DNS
 * server are present when bypassPrn is true and absent otherwise. apply parses the text, retags
 * the tun inbound and every reference to its old tag, then rebuilds the rule lists with rules and
 * the outbound and server lists with replaceManaged. Managed entries are recognised only by their
 * exact generated shape and are stripped before being re-added, so user entries are never merged
 * with them. isCurrent and upgradeSaved let stored configurations be migrated with bypassing
 * turned off.
 */
package su.bravavo.android.sync;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.profile.BypassPackages;

/**
 * Normalizes a JSON client configuration so that its single tun inbound carries TUN_TAG and the
 * rules, outbounds and DNS servers this class manages are in it exactly when bypassPrn is set.
 */
public final class RoutingConfig {
    /**
     * Tag forced onto the tun inbound; the managed sniff rule and isCurrent both match on it.
     */
    public static final String TUN_TAG = "tun-in-rowray-v7";
    public static final String DIRECT = "rowray-smart-direct";
    private static final String LOCAL = "rowray-smart-local";
    /**
     * Domain suffixes routed directly when bypassPrn is set; isManagedRule compares a rule's
     * domain_suffix with this exact list in this order, so a rule built from a different list is
     * no longer recognised as managed and survives as a user rule.
     */
    private static final String[] DOMAINS = {"vk.com", "vk.ru", "vk.me", "vkuseraudio.net", "vkuserphoto.ru", "userapi.com", "yandex.ru", "yandex.com", "ya.ru", "yastatic.net", "yandex.net", "ozon.ru", "ozonusercontent.com", "ozone.ru", "wildberries.ru", "wb.ru", "wbbasket.ru", "avito.ru", "avito.st", "sberbank.ru", "sber.ru", "sberbank.com", "tbank.ru", "tinkoff.ru", "alfabank.ru", "vtb.ru", "gosuslugi.ru", "mos.ru", "nalog.gov.ru", "ok.ru", "mail.ru", "mycdn.me", "rutube.ru", "dzen.ru", "2gis.ru", "2gis.com", "kinopoisk.ru", "gazprombank.ru", "mkb.ru", "nspk.ru", "mts.ru", "megafon.ru", "rt.ru"};

    private RoutingConfig() {
    }

    /**
     * Appends the managed rules to target. For route rules (server false) a sniff rule for the tun
     * inbound on ports 80, 443 and 8443 comes first, then a rule sending the listed domains to
     * DIRECT; for DNS rules only the domain rule is added, answered by the LOCAL server. The sniff
     * rule goes first so those connections are sniffed before the domain match is evaluated.
     */
    private static void addRules(JSONArray target, boolean server) throws Exception {
        if (!server) target.put(obj("inbound", TUN_TAG, "port", array(80, 443, 8443), "action", "sniff", "sniffer", array("http", "tls", "quic"), "timeout", "300ms"));
        target.put(obj("domain_suffix", array((Object[]) DOMAINS),
                "action", "route", server ? "server" : "outbound", server ? LOCAL : DIRECT));
    }

    public static String apply(String input, boolean bypassPrn) {
        try {
            // Inputs over 4 << 20 = 4,194,304 characters are rejected before parsing.
            if (input == null || input.length() > (4 << 20)) {
                throw new IllegalArgumentException("Некорректный размер конфигурации.");
            }
            JSONObject out = new JSONObject(input), route, dns;
            JSONArray inbounds = out.optJSONArray("inbounds");
            boolean foundTun = false;
            if (inbounds != null) {
                for (int i = 0; i < inbounds.length(); i++) {
                    JSONObject inbound = inbounds.optJSONObject(i);
                    // Entries that are not objects or not of type tun are left untouched.
                    if (inbound == null || !"tun".equals(inbound.optString("type"))) continue;
                    // A second tun inbound aborts the call, so the renaming below never has to
                    // choose between tags.
                    if (foundTun) {
                        throw new IllegalArgumentException("Для этого клиента требуется один VPN-интерфейс.");
                    }
                    foundTun = true;
                    String oldTag = inbound.optString("tag");
                    inbound.put("tag", TUN_TAG);
                    // References to the old tag in route and dns, including nested rules, are
                    // rewritten so rules that named the inbound keep matching it; an empty or
                    // already current tag needs no rewrite.
                    if (!oldTag.isEmpty() && !TUN_TAG.equals(oldTag)) {
                        renameInbound(out.optJSONObject("route"), oldTag);
                        renameInbound(out.optJSONObject("dns"), oldTag);
                    }
                    // LinkedHashSet keeps the original order while dropping duplicates; packages
                    // in BypassPackages.bypassPackages are then taken out of exclude_package, and
                    // the key is removed entirely when nothing remains.
                    Set<String> excluded = new LinkedHashSet<>();
                    JSONArray previousExcluded = inbound.optJSONArray("exclude_package");
                    if (previousExcluded != null) {
                        for (int j = 0; j < previousExcluded.length(); j++) excluded.add(previousExcluded.getString(j));
                    }
                    excluded.removeAll(BypassPackages.bypassPackages);
                    if (excluded.isEmpty()) inbound.remove("exclude_package");
                    else inbound.put("exclude_package", new JSONArray(excluded));
                }
            }
            if (!foundTun) {
                throw new IllegalArgumentException("В конфигурации отсутствует VPN-интерфейс.");
            }
            // A missing route or dns object is created so the rebuilt rules and servers always
            // have a place to go.
            route = out.optJSONObject("route");
            if (route == null) {
                route = new JSONObject();
                out.put("route", route);
            }
            dns = out.optJSONObject("dns");
            if (dns == null) {
                dns = new JSONObject();
                out.put("dns", dns);
            }
            route.put("rules", rules(route.optJSONArray("rules"), bypassPrn, false));
            dns.put("rules", rules(dns.optJSONArray("rules"), bypassPrn, true));
            // Managed outbounds and servers are replaced here, or dropped without bypassPrn. An entry that uses a managed tag in
            // any other shape aborts the whole call instead of being overwritten.
            out.put("outbounds", replaceManaged(out.optJSONArray("outbounds"), DIRECT,
                    bypassPrn ? obj("type", "direct", "tag", DIRECT, "domain_resolver", LOCAL) : null));
            dns.put("servers", replaceManaged(dns.optJSONArray("servers"), LOCAL,
                    bypassPrn ? obj("type", "local", "tag", LOCAL) : null));
            return out.toString();
        } catch (IllegalArgumentException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalArgumentException("Не удалось подготовить правила совместимости.");
        }
    }

    private static JSONArray array(Object... values) {
        JSONArray out = new JSONArray();
        for (Object value : values) out.put(value);
        return out;
    }

    /**
     * A rule counts as catch-all when its action is route (the default when absent) or reject and
     * it has no keys besides action, outbound, server, strategy and disable_cache, so it has no
     * match conditions. For example {"outbound":"proxy"} qualifies while
     * {"outbound":"proxy","domain":["a.b"]} does not; an empty object also qualifies.
     */
    private static boolean isCatchAll(JSONObject rule) {
        String action = rule.optString("action", "route");
        if (!"route".equals(action) && !"reject".equals(action)) return false;
        Iterator<String> keys = rule.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!"action".equals(key) && !"outbound".equals(key) && !"server".equals(key)
                    && !"strategy".equals(key) && !"disable_cache".equals(key)) return false;
        }
        return true;
    }

    /**
     * Reports whether input has exactly one tun inbound and it is tagged TUN_TAG; rules, outbounds
     * and servers are not inspected, and oversized or unparsable text or a missing inbounds array
     * gives false.
     */
    public static boolean isCurrent(String input) {
        if (input == null || input.length() > (4 << 20)) return false;
        try {
            JSONArray inbounds = new JSONObject(input).optJSONArray("inbounds");
            if (inbounds == null) return false;
            int tun = 0;
            for (int i = 0; i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.optJSONObject(i);
                if (inbound == null || !"tun".equals(inbound.optString("type"))) continue;
                if (!TUN_TAG.equals(inbound.optString("tag"))) return false;
                tun++;
            }
            return tun == 1;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Matches only the exact shapes addRules produces: the domain rule must have exactly 3 keys
     * and the sniff rule 5, and arrays are compared by their serialized text, so element order
     * matters. A user rule with the same domains plus one extra key, giving 4 keys, is kept as a
     * user rule.
     */
    private static boolean isManagedRule(JSONObject rule, boolean server) {
        if ((server ? LOCAL : DIRECT).equals(rule.optString(server ? "server" : "outbound"))
                && "route".equals(rule.optString("action")) && rule.length() == 3
                && array((Object[]) DOMAINS).toString().equals(String.valueOf(rule.opt("domain_suffix")))) {
            return true;
        }
        if (!server && "sniff".equals(rule.optString("action")) && TUN_TAG.equals(rule.optString("inbound"))
                && "300ms".equals(rule.optString("timeout")) && rule.length() == 5
                && array(80, 443, 8443).toString().equals(String.valueOf(rule.opt("port")))
                && array("http", "tls", "quic").toString().equals(String.valueOf(rule.opt("sniffer")))) {
            return true;
        }
        return false;
    }

    /**
     * Builds an object from alternating key and value arguments, so obj("type", "local", "tag",
     * LOCAL) yields two keys.
     */
    private static JSONObject obj(Object... values) throws Exception {
        JSONObject out = new JSONObject();
        for (int i = 0; i < values.length; i += 2) out.put((String) values[i], values[i + 1]);
        return out;
    }

    /**
     * Rewrites oldTag to TUN_TAG in the object's inbound value, whether a single string or an
     * array element, then recurses into its rules array so nested rules are covered too; a null
     * object or a non-object rule entry ends that branch.
     */
    private static void renameInbound(JSONObject object, String oldTag) throws Exception {
        if (object == null) return;
        Object value = object.opt("inbound");
        if (oldTag.equals(value)) object.put("inbound", TUN_TAG);
        else if (value instanceof JSONArray) {
            JSONArray values = (JSONArray) value;
            for (int i = 0; i < values.length(); i++) if (oldTag.equals(values.optString(i))) values.put(i, TUN_TAG);
        }
        JSONArray rules = object.optJSONArray("rules");
        if (rules != null) for (int i = 0; i < rules.length(); i++) renameInbound(rules.optJSONObject(i), oldTag);
    }

    /**
     * Copies source, keeping non-objects and entries with a different tag, and drops entries
     * carrying tag only if they have exactly the managed shape; managed, when non-null, is then
     * appended at the end.
     */
    private static JSONArray replaceManaged(JSONArray source, String tag, JSONObject managed) throws Exception {
        JSONArray output = new JSONArray();
        if (source != null) for (int i = 0; i < source.length(); i++) {
            JSONObject object = source.optJSONObject(i);
            if (object == null || !tag.equals(object.optString("tag"))) {
                output.put(source.get(i));
                continue;
            }
            // Exact key counts, 2 for the local server and 3 for the direct outbound, make any
            // extra user field a conflict rather than something silently discarded.
            boolean safe = LOCAL.equals(tag) && "local".equals(object.optString("type")) && object.length() == 2
                    || DIRECT.equals(tag) && "direct".equals(object.optString("type"))
                    && LOCAL.equals(object.optString("domain_resolver")) && object.length() == 3;
            if (!safe) throw new IllegalArgumentException("Имя служебного правила занято пользовательской конфигурацией.");
        }
        if (managed != null) output.put(managed);
        return output;
    }

    /**
     * Copies source minus previously managed rules, keeping non-object entries as they are, and
     * runs addRules at most once when bypassPrn is set. For instance [A, C] with C a catch-all
     * becomes [A, sniff, domain, C] for route rules and [A, domain, C] for DNS rules.
     */
    private static JSONArray rules(JSONArray source, boolean bypassPrn, boolean server) throws Exception {
        JSONArray output = new JSONArray();
        // Managed rules go right before the first catch-all rule, or at the end if there is none.
        boolean inserted = false;
        if (source != null) for (int i = 0; i < source.length(); i++) {
            JSONObject rule = source.optJSONObject(i);
            if (rule == null) {
                output.put(source.get(i));
                continue;
            }
            if (isManagedRule(rule, server)) continue;
            if (bypassPrn && !inserted && isCatchAll(rule)) {
                addRules(output, server);
                inserted = true;
            }
            output.put(rule);
        }
        if (bypassPrn && !inserted) addRules(output, server);
        return output;
    }

    /**
     * Returns input unchanged when isCurrent accepts it; otherwise re-runs apply with bypassPrn
     * false, which retags the tun inbound and strips any managed rules, outbound and server.
     * Failures surface as IllegalArgumentException, with a generic message for unexpected ones.
     */
    public static String upgradeSaved(String input) {
        if (isCurrent(input)) return input;
        try {
            if (input == null || input.length() > (4 << 20)) {
                throw new IllegalArgumentException("Некорректный размер сохранённой конфигурации.");
            }
            return apply(input, false);
        } catch (IllegalArgumentException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalArgumentException("Не удалось обновить сохранённую конфигурацию.");
        }
    }

}
