/*
 * Runs one PowerBackdropView step chosen by an action code: 0 loads content, 1 checks page
 * readiness by script, and 2 loads content and then, for a loaded page, resizes and schedules a
 * frame check. Any other code destroys the WebView.
 */
package app.pelrerix;

import android.webkit.WebView;

public final class WebViewTask implements Runnable {
    public final int action;
    public final PowerBackdropView host;

    public WebViewTask(PowerBackdropView host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void run() {
        PowerBackdropView this$0 = this.host;
        switch (this.action) {
            case 0:
                this$0.loadContent();
                break;
            case 1:
                // Only a live, shown and resumed host is checked; the result goes to a
                // FirstFrameCallback bound to this WebView.
                if (!this$0.released && this$0.isShownAndResumed()) {
                    WebView wv = this$0.webView;
                    if (wv != null) {
                        wv.evaluateJavascript("window.secrayPowerReady === true", new FirstFrameCallback(this$0, wv));
                    }
                }
                break;
            case 2:
                this$0.loadContent();
                // Before the page has loaded, action 2 only calls loadContent.
                if (this$0.pageLoaded) {
                    WebView wv2 = this$0.webView;
                    if (wv2 != null) {
                        wv2.evaluateJavascript("window.secrayPower?.resize()", null);
                    }
                    this$0.scheduleFrameCheck();
                }
                break;
            default:
                this$0.destroyWebView();
                break;
        }
    }
}
