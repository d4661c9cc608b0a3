/*
 * IOException carrying an HTTP status code, so IOException handlers catch it and callers can read
 * httpCode.
 */
package app.profile;

import java.io.IOException;

public final class SubscriptionException extends IOException {
    public final int httpCode;

    public SubscriptionException(int httpCode) {
        super("Subscription request failed: HTTP " + httpCode);
        this.httpCode = httpCode;
    }
}
