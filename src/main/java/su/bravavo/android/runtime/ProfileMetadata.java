/*
 * Keeps display metadata for imported profiles as JSON in app storage: country code with a Russian
 * display name, expiry seconds and kind, a TLS insecure flag and a multi-location flag. There is
 * one file per profile, named by a SHA-256 hex of the profile string, plus a current file for the
 * selected profile. recordSubscription and recordStatus update a profile's file and copy into the
 * current file only when that profile is the selected one; select rebuilds the current file from
 * the profile's file and a config's outbounds. Each public writer holds the class monitor and an
 * exclusive file lock, writes through AtomicFile and swallows failures.
 */
package su.bravavo.android.runtime;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stores display metadata (country, expiry, flags) for imported profiles. */
public final class ProfileMetadata {
  /**
   * Metadata of the selected profile; its profileId decides whether per-profile updates are copied
   * into it.
   */
  private static final String CURRENT = "rowray-profile-info.json";
  /**
   * Matches expire as one semicolon-separated field, e.g. "upload=0; expire=123" gives group 1
   * "123".
   */
  private static final Pattern EXPIRE = Pattern.compile("(?:^|;)\\s*expire\\s*=\\s*([0-9]+)\\s*(?:;|$)", Pattern.CASE_INSENSITIVE);
  /**
   * Proxy links of four schemes, running up to whitespace, a quote or an angle bracket.
   */
  private static final Pattern PROFILE = Pattern.compile("(?i)\\b(?:vless|trojan|hysteria2|hy2)://[^\\s\"'<>]+");
  /**
   * ISO 3166 two-letter codes, used to reject any pair of letters that is not a country.
   */
  private static final Set<String> COUNTRIES = new HashSet<>(Arrays.asList(Locale.getISOCountries()));

  private ProfileMetadata() {}

  /**
   * Replaces the profile's file with fresh metadata from the subscription body and expiry; for the
   * selected profile it carries over the insecure flag and country fields from the current file,
   * which only select produces.
   */
  public static void recordSubscription(Context context, String profile, String expireHeader, String body, String expiry, String kind) {
    if (context == null || profile == null) return;
    synchronized (ProfileMetadata.class) {
      // File lock guards the metadata files against concurrent writers.
      try (RandomAccessFile lockFile = new RandomAccessFile(new File(context.getFilesDir(), "rowray-profile-info.lock"), "rw");
           FileLock ignored = lockFile.getChannel().lock()) {
        String id = identity(profile);
        JSONObject metadata = base(id);
        addSubscriptionCountry(metadata, body);
        addExpiry(metadata, expireHeader, expiry, kind);
        write(context, "rowray-profile-" + id + ".json", metadata);
        JSONObject current = read(context, CURRENT);
        // optString gives "" for a missing key, so an empty or unreadable current file never
        // matches a 64-character id.
        if (id.equals(current.optString("profileId"))) {
          metadata.put("insecure", current.optBoolean("insecure", false));
          for (String key : new String[]{"countries", "selectedCountry", "countryCode", "name"}) if (current.has(key)) metadata.put(key, current.get(key));
          write(context, CURRENT, metadata);
          changed(context);
        }
      } catch (Exception ignored) { /* Metadata failures are ignored. */ }
    }
  }

  public static void recordStatus(Context context, String profile, String expiry, String kind) {
    // Only profiles that RowraySubscription.token accepts; existing metadata is kept and only
    // expiry is refreshed, and just the two expiry fields are copied into the current file.
    if (context == null || RowraySubscription.token(profile) == null) return;
    synchronized (ProfileMetadata.class) {
      try (RandomAccessFile lockFile = new RandomAccessFile(new File(context.getFilesDir(), "rowray-profile-info.lock"), "rw");
           FileLock ignored = lockFile.getChannel().lock()) {
        String id = identity(profile);
        JSONObject metadata = read(context, "rowray-profile-" + id + ".json");
        // A missing file, an unreadable one or one holding another id starts again from defaults.
        if (!id.equals(metadata.optString("profileId"))) metadata = base(id);
        addExpiry(metadata, null, expiry, kind);
        write(context, "rowray-profile-" + id + ".json", metadata);
        JSONObject current = read(context, CURRENT);
        if (id.equals(current.optString("profileId"))) { current.put("expiresAtSeconds", metadata.optLong("expiresAtSeconds", 0L)); current.put("expiryKind", metadata.optString("expiryKind", "unknown")); write(context, CURRENT, current); changed(context); }
      } catch (Exception ignored) { /* Metadata failures are ignored. */ }
    }
  }

  public static void select(Context context, String profile, String configJson) {
    if (context == null) return;
    synchronized (ProfileMetadata.class) {
      try (RandomAccessFile lockFile = new RandomAccessFile(new File(context.getFilesDir(), "rowray-profile-info.lock"), "rw");
           FileLock ignored = lockFile.getChannel().lock()) {
        String id = identity(profile);
        JSONObject metadata = read(context, "rowray-profile-" + id + ".json");
        if (!id.equals(metadata.optString("profileId"))) metadata = base(id);
        // The link's own fragment fills in the country only when none is stored yet.
        if (metadata.optString("countryCode").isEmpty() && isProfile(profile)) addCountry(metadata, profile);
        JSONObject root = new JSONObject(configJson == null ? "{}" : configJson);
        JSONArray outbounds = root.optJSONArray("outbounds");
        JSONArray countries = new JSONArray();
        Set<String> seen = new LinkedHashSet<>();
        boolean insecure = false;
        if (outbounds != null) {
          for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            // seen keeps first-occurrence order and drops repeated codes; an empty code from
            // CountrySelection.code is skipped.
            String code = outbound == null ? "" : CountrySelection.code(outbound.optString("tag"));
            if (!code.isEmpty() && seen.add(code)) countries.put(code);
            JSONObject tls = outbound == null ? null : outbound.optJSONObject("tls");
            if (tls != null && tls.optBoolean("enabled") && tls.optBoolean("insecure")) insecure = true;
          }
        }
        JSONObject previous = read(context, CURRENT);
        // Several countries mean the user must still choose, so selection, code and name are
        // blanked; with no countries the stored country fields stay as they are.
        if (countries.length() > 1) metadata.put("countries", countries).put("selectedCountry", "").put("countryCode", "").put("name", "");
        else if (countries.length() == 1) {
          String code = countries.getString(0);
          // Keep the previously stored country set when the same profile is reselected.
          if (id.equals(previous.optString("profileId")) && previous.has("countries")) metadata.put("countries", previous.get("countries")); else metadata.put("countries", countries);
          // putCountry ignores a code outside the ISO list, leaving the earlier countryCode and
          // name.
          metadata.put("selectedCountry", code); putCountry(metadata, code);
        }
        // True when any outbound has TLS enabled with insecure set.
        metadata.put("insecure", insecure);
        write(context, CURRENT, metadata);
        changed(context);
      } catch (Exception ignored) { /* Metadata failures are ignored. */ }
    }
  }

  /**
   * Lowercase hex SHA-256, always 64 characters; null hashes like the empty string.
   */
  public static String identity(String value) {
    try {
      byte[] bytes = MessageDigest.getInstance("SHA-256").digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
      StringBuilder out = new StringBuilder();
      // The mask turns the signed byte into 0..255, so -1 prints as "ff".
      for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
      return out.toString();
    } catch (Exception e) { throw new IllegalStateException("SHA-256 unavailable", e); }
  }

  /**
   * Defaults; expiresAtSeconds 0 means no known expiry.
   */
  private static JSONObject base(String id) throws Exception {
    return new JSONObject().put("profileId", id).put("countryCode", "").put("name", "")
        .put("expiresAtSeconds", 0).put("expiryKind", "unknown").put("insecure", false).put("multiLocation", false);
  }

  private static void addSubscriptionCountry(JSONObject metadata, String body) throws Exception {
    // Bodies longer than 2,097,152 characters are skipped and leave multiLocation unchanged.
    if (body == null || body.length() > 2_097_152) return;
    String text = body.trim();
    // Text with no scheme separator that is not JSON is decoded as base64, standard alphabet first
    // and then URL-safe; if both fail nothing is changed.
    if (!text.contains("://") && !text.startsWith("{")) {
      try { text = new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8); }
      catch (IllegalArgumentException ignored) {
        try { text = new String(Base64.decode(text, Base64.URL_SAFE), StandardCharsets.UTF_8); }
        catch (IllegalArgumentException ignoredToo) { return; }
      }
    }
    Set<String> countries = new HashSet<>();
    Set<String> profiles = new LinkedHashSet<>();
    Matcher matcher = PROFILE.matcher(text);
    boolean unknown = false;
    while (matcher.find()) {
      String profile = matcher.group();
      if (!profiles.add(profile)) continue;
      // After 256 distinct links the scan stops and counts as unknown, so no single country is
      // set.
      if (profiles.size() > 256) { unknown = true; break; }
      String code = countryOf(profile);
      if (code.isEmpty()) unknown = true;
      else countries.add(code);
    }
    metadata.put("multiLocation", countries.size() > 1);
    // A country is set only when every link maps to the same one: two DE links give DE, while DE
    // plus one unlabelled link gives none.
    if (!unknown && !profiles.isEmpty() && countries.size() == 1) putCountry(metadata, countries.iterator().next());
  }

  private static void addCountry(JSONObject metadata, String profile) throws Exception { String code = countryOf(profile); if (!code.isEmpty()) putCountry(metadata, code); }
  /**
   * Stores the code and its display name in the Russian locale; returns false for non-ISO codes
   * without changing anything.
   */
  private static boolean putCountry(JSONObject metadata, String code) throws Exception { if (!COUNTRIES.contains(code)) return false; return metadata.put("countryCode", code).put("name", new Locale("", code).getDisplayCountry(new Locale("ru"))) != null; }

  private static String countryOf(String profile) {
    if (profile == null) return "";
    String fragment = Uri.parse(profile.trim()).getFragment();
    if (fragment == null) return "";
    int[] points = fragment.codePoints().toArray();
    // Each regional indicator symbol minus U+1F1E6 gives a letter, so U+1F1E9 U+1F1EA becomes
    // "DE"; the first valid pair wins.
    for (int i = 0; i + 1 < points.length; i++) {
      if (points[i] >= 0x1F1E6 && points[i] <= 0x1F1FF && points[i + 1] >= 0x1F1E6 && points[i + 1] <= 0x1F1FF) {
        String code = "" + (char) ('A' + points[i] - 0x1F1E6) + (char) ('A' + points[i + 1] - 0x1F1E6);
        if (COUNTRIES.contains(code)) return code;
      }
    }
    // Fallback: two capitals ending the fragment, after its start, whitespace, _, -, [, ( or /,
    // with an optional closing bracket, e.g. "Server-DE" or "Node (FR)".
    Matcher matcher = Pattern.compile("(?:^|[\\s_\\-\\[(/])([A-Z]{2})(?:[\\])])?$").matcher(fragment.trim());
    return matcher.find() && COUNTRIES.contains(matcher.group(1)) ? matcher.group(1) : "";
  }

  private static void addExpiry(JSONObject metadata, String header, String explicitSeconds, String explicitKind) throws Exception {
    long expires = 0L; String kind = "fixed";
    // Explicit values win over the header; an explicit kind other than balance, trial or fixed
    // gives kind unknown and no expiry.
    if (explicitSeconds != null || explicitKind != null) {
      String normalized = explicitKind == null ? "" : explicitKind.trim().toLowerCase(Locale.ROOT);
      if ("balance".equals(normalized) || "trial".equals(normalized) || "fixed".equals(normalized)) {
        kind = normalized;
        try { expires = Long.parseLong(explicitSeconds == null ? "" : explicitSeconds.trim()); }
        catch (NumberFormatException ignored) { expires = 0L; }
      } else kind = "unknown";
    } else if (header != null) { Matcher matcher = EXPIRE.matcher(header); if (matcher.find()) { try { expires = Long.parseLong(matcher.group(1)); } catch (NumberFormatException ignored) { expires = 0L; kind = "unknown"; } } else kind = "unknown"; } else kind = "unknown";
    // Values at or below zero or above this bound are stored as 0, meaning no expiry.
    if (expires <= 0L || expires > 253_402_300_799L) expires = 0L;
    metadata.put("expiresAtSeconds", expires).put("expiryKind", kind);
  }

  private static boolean isProfile(String value) {
    if (value == null) return false;
    String normalized = value.trim().toLowerCase(Locale.ROOT);
    return normalized.startsWith("vless://") || normalized.startsWith("trojan://")
        || normalized.startsWith("hysteria2://") || normalized.startsWith("hy2://");
  }

  /**
   * Any failure, such as a missing or corrupt file, yields an empty object, which callers treat as
   * a profileId mismatch.
   */
  private static JSONObject read(Context context, String file) {
    try { return new JSONObject(new String(new AtomicFile(new File(context.getFilesDir(), file)).readFully(), StandardCharsets.UTF_8)); }
    catch (Exception ignored) { return new JSONObject(); }
  }

  private static void write(Context context, String file, JSONObject value) throws Exception {
    AtomicFile atomic = new AtomicFile(new File(context.getFilesDir(), file)); FileOutputStream stream = null;
    // finishWrite commits the new contents in one step; on error failWrite discards the partial
    // write and the exception reaches the caller's catch.
    try { stream = atomic.startWrite(); stream.write(value.toString().getBytes(StandardCharsets.UTF_8)); atomic.finishWrite(stream); }
    catch (Exception e) { atomic.failWrite(stream); throw e; }
  }

  /**
   * The broadcast is limited to this package and guarded by a permission; failures are ignored.
   */
  private static void changed(Context context) { try { context.sendBroadcast(new Intent("su.bravavo.android.action.PROFILE_INFO_CHANGED").setPackage(context.getPackageName()), context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION"); } catch (Exception ignored) { /* Broadcast failures are ignored. */ } }
}
