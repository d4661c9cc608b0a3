/*
 * Reacts to a committed WebView frame by making that WebView fully opaque, redrawing it and the
 * host, and logging the host's size and hardware acceleration.
 */
package app.pelrerix;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;

public final class FrameCommitCallback extends WebView.VisualStateCallback {
    public final PowerBackdropView host;
    public final WebView webView;

    public FrameCommitCallback(PowerBackdropView host, WebView webView) {
        this.host = host;
        this.webView = webView;
    }

    @Override
    public void onComplete(long requestId) {
        PowerBackdropView powerBackdropView = this.host;
        // A released host ignores late commits.
        if (powerBackdropView.released) {
            return;
        }
        View wv = this.webView;
        // A commit for a WebView that the host has since replaced is ignored.
        if (wv != powerBackdropView.webView) {
            return;
        }
        wv.setAlpha(1.0f);
        wv.invalidate();
        this.host.invalidate();
        Log.d("ROWRAY-3D", "Frame committed " + this.host.getWidth() + "x" + this.host.getHeight() + "; hardware=" + this.host.isHardwareAccelerated());
    }
}
