package su.bravavo.android.sync;

import http.HttpClientConfig;
import http.HttpClient;

import app.bravavo.StoredConfig;

import su.bravavo.android.runtime.RowraySubscription;

public final class RowrayEndpoint {

    /**
     * Redirects are disabled. Subscription fetches get longer timeouts than status checks.
     */
    private static final HttpClient subscriptionClient = newClient(12000, 20000, 25000);
    private static final HttpClient statusClient = newClient(8000, 10000, 12000);

    private static HttpClient newClient(int connectTimeoutMs, int readTimeoutMs, int callTimeoutMs) {
        HttpClientConfig config = new HttpClientConfig();
        config.followRedirects = false;
        config.followSslRedirects = false;
        config.connectTimeoutMs = connectTimeoutMs;
        config.readTimeoutMs = readTimeoutMs;
        config.callTimeoutMs = callTimeoutMs;
        return new HttpClient(config);
    }

    /**
     * Returns null when the text carries no token.
     */
    public static StoredConfig parse(String text) {
        String token = RowraySubscription.token(text);
        if (token == null)
            return null;
        return new StoredConfig(text, token, RowraySubscription.base(text), false, false, 248);
    }

    /**
     * The dedicated client is used only when the text carries a token. Otherwise the caller's
     * fallback is returned.
     */
    public static HttpClient statusClient(HttpClient fallback, String text) {
        boolean isRowray = RowraySubscription.token(text) != null;
        return isRowray ? statusClient : fallback;
    }

    public static HttpClient subscriptionClient(HttpClient fallback, String text) {
        boolean isRowray = RowraySubscription.token(text) != null;
        return isRowray ? subscriptionClient : fallback;
    }
}
