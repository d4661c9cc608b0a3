/*
 * Mutable settings that build() copies into a fresh OkHttpClient on every call, so later edits
 * affect only clients built afterwards.
 */
package http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Redirect and timeout settings for an OkHttp client; build() applies them to an
 * OkHttpClient.Builder.
 */
public final class HttpClientConfig {
    public boolean followRedirects = true;
    public boolean followSslRedirects = true;
    /**
     * Timeouts left at 0 mean no timeout to OkHttp; negative values fail in the builder.
     */
    public int connectTimeoutMs;
    public int readTimeoutMs;
    public int callTimeoutMs;

    public OkHttpClient build() {
        return new OkHttpClient.Builder()
                .followRedirects(followRedirects)
                .followSslRedirects(followSslRedirects)
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .callTimeout(callTimeoutMs, TimeUnit.MILLISECONDS)
                .build();
    }
}
