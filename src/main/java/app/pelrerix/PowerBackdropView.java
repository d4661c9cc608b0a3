package app.pelrerix;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewTreeLifecycleOwner;
import app.vpn.ui.DeviceActionTask;
import su.bravavo.android.ui.PowerBackdrop;

/**
 * The power button's face: the bundled power page in a WebView over the PowerBackdrop drawable.
 * The WebView stays transparent until the page reports it is ready and its frame is committed, so
 * the drawable shows wherever the page does not run.
 */
public final class PowerBackdropView extends FrameLayout {
    /** The state the face shows: "on", "busy", "error" or anything else for off. */
    public String state = "";
    public boolean enabled;
    public WebView webView;
    /** Set once the view left its window; late callbacks then do nothing. */
    public boolean released;
    /** Set by the AndroidView release callback (CallbackFactory kind 16). */
    public boolean disposed;
    public boolean pageLoaded;
    public boolean listenerRegistered;
    public boolean resumed;
    public final Registry registry = new Registry();
    public final Runnable pendingTask = new WebViewTask(this, 1);

    public PowerBackdropView(Context context) {
        super(context);
        PowerBackdrop.apply(this, state);
        WebView wv = new WebView(context);
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.setAlpha(0f);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (view != webView) {
                    return;
                }
                pageLoaded = true;
                refresh();
                scheduleFrameCheck();
            }
        });
        webView = wv;
        addView(wv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        post(new WebViewTask(this, 0));
    }

    /** Shows the state and enabled: on the drawable, and on the page once it is loaded. */
    public void refresh() {
        PowerBackdrop.apply(this, state);
        if (pageLoaded && webView != null) {
            webView.evaluateJavascript("window.secrayPower?.setState('" + state + "', " + enabled + ")", null);
        }
    }

    /** Loads the bundled page into the WebView. */
    public void loadContent() {
        if (released || webView == null) {
            return;
        }
        pageLoaded = false;
        String html = (String) new DeviceActionTask(getContext(), 3).invoke();
        webView.loadDataWithBaseURL("file:///android_asset/power/", html, "text/html", "UTF-8", null);
    }

    public boolean isShownAndResumed() {
        return isShown() && resumed;
    }

    /** Asks the page, shortly, whether its first frame is drawn. */
    public void scheduleFrameCheck() {
        removeCallbacks(pendingTask);
        postDelayed(pendingTask, 120);
    }

    public void destroyWebView() {
        released = true;
        removeCallbacks(pendingTask);
        WebView wv = webView;
        if (wv != null) {
            removeView(wv);
            wv.destroy();
            webView = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        released = false;
        registry.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        released = true;
        removeCallbacks(pendingTask);
        if (listenerRegistered) {
            registry.unregister(this);
        }
        listenerRegistered = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (oldw != 0 && oldh != 0 && (w != oldw || h != oldh)) {
            post(new WebViewTask(this, 2));
        }
    }

    /** Follows the window's lifecycle, so frame checks run only while the screen is resumed. */
    public static final class Registry {
        private LifecycleEventObserver observer;
        private Lifecycle lifecycle;

        public void register(PowerBackdropView view) {
            LifecycleOwner owner = ViewTreeLifecycleOwner.get(view);
            if (owner == null || view.listenerRegistered) {
                return;
            }
            lifecycle = owner.getLifecycle();
            observer = (source, event) -> {
                view.resumed = source.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
                if (view.resumed && view.pageLoaded) {
                    view.scheduleFrameCheck();
                }
            };
            lifecycle.addObserver(observer);
            view.listenerRegistered = true;
        }

        public void unregister(View view) {
            if (lifecycle != null && observer != null) {
                lifecycle.removeObserver(observer);
            }
            lifecycle = null;
            observer = null;
        }
    }
}
