package app.pelrerix;

import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * Answer to "window.secrayPowerReady === true": once the page is ready, waits for its frame to be
 * committed (FrameCommitCallback); otherwise asks again.
 */
public final class FirstFrameCallback implements ValueCallback<String> {
    public final PowerBackdropView host;
    public final WebView webView;

    public FirstFrameCallback(PowerBackdropView host, WebView webView) {
        this.host = host;
        this.webView = webView;
    }

    @Override
    public void onReceiveValue(String value) {
        if (host.released || webView != host.webView) {
            return;
        }
        if ("true".equals(value)) {
            webView.postVisualStateCallback(0, new FrameCommitCallback(host, webView));
        } else {
            host.scheduleFrameCheck();
        }
    }
}
