/*
 * Chooses HTTP clients and builds a StoredConfig for subscription text in which
 * RowraySubscription.token finds a token, leaving other text to the caller's fallback client. The
 * two shared clients are built once at class load, with redirects disabled and separate timeouts
 * for subscription downloads and status requests.
 */
package su.bravavo.android.sync;

import http.HttpClientConfig;
import okhttp3.OkHttpClient;

import app.bravavo.StoredConfig;

import su.bravavo.android.runtime.RowraySubscription;

public final class RowrayEndpoint {

    /**
     * Arguments are connect, read and whole-call timeouts in milliseconds: 12, 20 and 25 seconds
     * for subscriptions, 8, 10 and 12 for status.
     */
    private static final OkHttpClient subscriptionClient = newClient(12000, 20000, 25000);
    private static final OkHttpClient statusClient = newClient(8000, 10000, 12000);

    private static OkHttpClient newClient(int connectTimeoutMs, int readTimeoutMs, int callTimeoutMs) {
        HttpClientConfig config = new HttpClientConfig();
        config.followRedirects = false;
        config.followSslRedirects = false;
        config.connectTimeoutMs = connectTimeoutMs;
        config.readTimeoutMs = readTimeoutMs;
        config.callTimeoutMs = callTimeoutMs;
        return config.build();
    }

    /**
     * Returns null when text has no token; otherwise the text, its token and
     * RowraySubscription.base(text), with the remaining fields set to false, empty and zero.
     */
    public static StoredConfig parse(String text) {
        String token = RowraySubscription.token(text);
        if (token == null)
            return null;
        return new StoredConfig(text, token, RowraySubscription.base(text), false, false, "", "", 0L);
    }

    /**
     * Both selectors call RowraySubscription.token on each call and return the dedicated client
     * only when it finds a token.
     */
    public static OkHttpClient statusClient(OkHttpClient fallback, String text) {
        boolean isRowray = RowraySubscription.token(text) != null;
        return isRowray ? statusClient : fallback;
    }

    public static OkHttpClient subscriptionClient(OkHttpClient fallback, String text) {
        boolean isRowray = RowraySubscription.token(text) != null;
        return isRowray ? subscriptionClient : fallback;
    }
}
