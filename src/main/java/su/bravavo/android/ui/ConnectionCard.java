/*
 * Builds two small status views for the connection screen: one shows when access ends, and the
 * other shows the server country, a signal icon and the latest HTTPS latency, and lets the user
 * pick a country. Both extend a shared base view. While attached to a window, that base view
 * listens for two in-app broadcasts and rereads a profile-info JSON file on one background thread,
 * posting the result back to the main thread. The first read after attaching also loads the
 * runtime state file, which is kept only if its recorded process start time still matches.
 * profileChanged sends the broadcast that makes registered views reload their metadata.
 */
package su.bravavo.android.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import su.bravavo.android.runtime.CountrySelection;

import app.profile.RuntimeStateStore;

public final class ConnectionCard {
    /**
     * Runtime-state broadcast; its status and latency extras update the views directly before a
     * reload.
     */
    private static final String ACTION = "su.bravavo.android.action.RUNTIME_STATE";
    /**
     * Metadata-change broadcast; receiving it only triggers an urgent reread of the profile-info
     * file.
     */
    private static final String METADATA_ACTION = "su.bravavo.android.action.PROFILE_INFO_CHANGED";
    /**
     * A latency measured longer ago than this is hidden, and ServerView schedules a redraw for the
     * moment a shown value reaches this age.
     */
    private static final long STALE_MS = 45_000L;
    private static final int INK = Color.rgb(23, 32, 43);
    private static final int MUTED = Color.rgb(132, 143, 156);
    private static final int GREEN = Color.rgb(16, 167, 119);
    private static final int AMBER = Color.rgb(196, 134, 14);
    private static final int RED = Color.rgb(225, 38, 63);
    /**
     * Receivers are registered with this handler so onReceive runs on the UI thread, and
     * background reads post their results through it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single daemon thread serializes every file read across all views, and as a daemon it does
     * not keep the process alive.
     */
    private static final ExecutorService FILES = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "rowray-ui-metadata");
        thread.setDaemon(true);
        return thread;
    });

    private ConnectionCard() {}

    /**
     * Targets this package only and requires the same permission the receivers are registered
     * with; a runtime failure while sending is swallowed, so callers never see it.
     */
    public static void profileChanged(Context context) {
        try {
            context.sendBroadcast(
                    new Intent(METADATA_ACTION).setPackage(context.getPackageName()),
                    context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION");
        } catch (RuntimeException ignored) {
        }
    }

    public static View expiryView(Context context) {
        return new ExpiryView(context);
    }

    public static View serverView(Context context) {
        return new ServerView(context);
    }

    /**
     * Owns the broadcast receiver, the attach and detach lifecycle, and throttled asynchronous
     * metadata loading; subclasses implement metadata and may override runtime, snapshot and
     * detached.
     */
    private abstract static class InfoView extends FrameLayout {
        /**
         * Application context, used for registering and unregistering the receiver instead of the
         * view's own context.
         */
        private final Context app;
        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // A metadata change skips the status logic and forces an urgent reload.
                if (METADATA_ACTION.equals(intent.getAction())) {
                    loadMetadata(false, true);
                    return;
                }
                if (!ACTION.equals(intent.getAction())) {
                    return;
                }
                // A runtime broadcast is urgent only if it carries a status different from the
                // last one seen. Repeated "connected" broadcasts with new latencies reload at most
                // once every 5 s, while a switch to another status reloads at once.
                String newStatus = intent.getStringExtra("status");
                boolean statusChanged = newStatus != null && !newStatus.equals(metadataStatus);
                if (newStatus != null) metadataStatus = newStatus;
                // The runtime extras are applied before the reload, so the later metadata() call
                // sees the new status.
                runtime(intent);
                loadMetadata(false, statusChanged);
            }
        };
        /**
         * Lets detach unregister only what was registered, and keeps a reattach from registering
         * twice.
         */
        private boolean registered;
        private boolean attached;
        /**
         * True while a background read is in flight; further requests wait instead of starting a
         * second read.
         */
        private boolean metadataPending;
        /**
         * Set when an urgent request arrives during a read; the read's completion then starts one
         * more urgent read.
         */
        private boolean metadataRefreshQueued;
        /**
         * Elapsed-realtime start of the last read, or -1 before the first one; drives the 5-second
         * throttle.
         */
        private long lastMetadataRequest = -1L;
        /**
         * Last status carried by a runtime broadcast, used only to decide whether a new one
         * changed it.
         */
        private String metadataStatus = "";

        InfoView(Context context) {
            super(context);
            app = context.getApplicationContext();
            setClipToPadding(false);
            setBackgroundColor(Color.TRANSPARENT);
            setClickable(false);
            setFocusable(false);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        /**
         * If registration throws, registered stays false, so the next attach tries again.
         */
        @Override
        protected final void onAttachedToWindow() {
            super.onAttachedToWindow();
            attached = true;
            if (!registered) {
                IntentFilter filter = new IntentFilter(ACTION);
                filter.addAction(METADATA_ACTION);
                String permission = app.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
                try {
                    // From Android 13 a dynamic receiver needs an explicit export flag; older
                    // releases use the overload without it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        app.registerReceiver(receiver, filter, permission, MAIN, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        app.registerReceiver(receiver, filter, permission, MAIN);
                    }
                    registered = true;
                } catch (RuntimeException ignored) {
                }
            }
            // A full, urgent read is never throttled, so it also loads the runtime snapshot,
            // though it still defers to a read already pending.
            loadMetadata(true, true);
        }

        @Override
        protected final void onDetachedFromWindow() {
            // attached is cleared first, so a read that finishes later drops its result.
            attached = false;
            if (registered) {
                try { app.unregisterReceiver(receiver); }
                catch (IllegalArgumentException ignored) {}
                registered = false;
            }
            detached();
            super.onDetachedFromWindow();
        }

        /**
         * Receives the parsed profile info, or an empty object when the file is missing, too large
         * or not valid JSON.
         */
        abstract void metadata(JSONObject info);

        /**
         * Called on the main thread for each runtime broadcast, before the reload it triggers.
         */
        void runtime(Intent intent) {}

        /**
         * Called only after a full read, with the runtime file contents and before metadata().
         */
        void snapshot(JSONObject state) {}

        /**
         * Called on detach, after the receiver has been unregistered.
         */
        void detached() {}

        /**
         * full adds the runtime file to the read; urgent bypasses the throttle and, while a read
         * is pending, queues one follow-up.
         */
        private void loadMetadata(boolean full, boolean urgent) {
            if (metadataPending) {
                if (urgent) metadataRefreshQueued = true;
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // A request that is neither full nor urgent is dropped within 5 s of the last start.
            // For example, a request at 3 000 ms after one at 0 ms returns here, while one at 6
            // 000 ms proceeds.
            if (!full && !urgent && lastMetadataRequest >= 0L && now - lastMetadataRequest < 5_000L) return;
            lastMetadataRequest = now;
            metadataPending = true;
            // The background task holds only a weak reference, so a pending read does not keep a
            // removed view alive.
            WeakReference<InfoView> viewReference = new WeakReference<>(this);
            // The directory is resolved on the main thread; only it and fixed file names reach the
            // worker.
            File directory = app.getFilesDir();
            FILES.execute(() -> {
                JSONObject info = readJson(new File(directory, "rowray-profile-info.json"));
                JSONObject state = full ? readRuntime(new File(directory, "secray_runtime_v2.json")) : null;
                MAIN.post(() -> {
                    InfoView view = viewReference.get();
                    if (view == null) return;
                    // Pending is cleared even for a detached view, so reads after reattaching are
                    // not blocked.
                    view.metadataPending = false;
                    if (!view.attached) return;
                    // The runtime state goes first, so metadata() sees the status, as after a
                    // broadcast.
                    if (state != null) view.snapshot(state);
                    view.metadata(info);
                    // A queued urgent request is replayed as an urgent, non-full read once this
                    // one is applied.
                    if (view.metadataRefreshQueued) {
                        view.metadataRefreshQueued = false;
                        view.loadMetadata(false, true);
                    }
                });
            });
        }
    }

    /**
     * Shows the access expiry date from the profile info, worded by its kind.
     */
    private static final class ExpiryView extends InfoView {
        private final TextView text;

        ExpiryView(Context context) {
            super(context);
            text = label(context, 13, MUTED, false);
            text.setGravity(Gravity.CENTER);
            text.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(text, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Renders an empty object so the label shows the unspecified text before any file is
            // read.
            metadata(new JSONObject());
        }

        @Override
        void metadata(JSONObject object) {
            // expiresAtSeconds is in Unix seconds. Zero, negative, missing or above-bound values
            // show the unspecified text; otherwise 1 700 000 000 becomes a Date at 1 700 000 000
            // 000 ms, formatted dd.MM.yyyy in the default time zone.
            long expires = object.optLong("expiresAtSeconds", 0L);
            // A missing kind counts as fixed, while an unknown kind shows the unspecified text
            // even with a valid date.
            String kind = object.optString("expiryKind", "fixed");
            String value;
            if (expires > 0L && expires <= 253_402_300_799L) {
                Date date = new Date(expires * 1000L);
                String formatted = new SimpleDateFormat("dd.MM.yyyy", new Locale("ru", "RU")).format(date);
                if ("balance".equals(kind)) {
                    // For balance, a date already in the past gets the forecast wording rather
                    // than the "will last until" wording.
                    value = date.getTime() <= System.currentTimeMillis()
                            ? "Прогноз баланса до " + formatted
                            : "Баланса хватит до " + formatted;
                } else if ("trial".equals(kind)) {
                    value = "Пробный доступ до " + formatted;
                } else if ("fixed".equals(kind)) {
                    value = "Подписка до " + formatted;
                } else {
                    value = "Срок доступа: не указан";
                }
            } else {
                value = "Срок доступа: не указан";
            }
            // The text is replaced only when it differs, to avoid needless relayout on repeated
            // reads; the description and tooltip are set every time.
            if (!TextUtils.equals(text.getText(), value)) text.setText(value);
            setContentDescription(value);
            setTooltipText("balance".equals(kind)
                    ? "Прогноз сервера по текущему балансу и ежедневным списаниям, а не фиксированный оплаченный срок."
                    : "Срок получен из данных сервиса. Для прямой конфигурации без подписки срок может быть не указан.");
        }
    }

    /**
     * Card with a flag, country name, signal icon and latency; tapping anywhere opens the country
     * picker.
     */
    private static final class ServerView extends InfoView {
        private final TextView flag;
        private final TextView country;
        private final WifiView wifi;
        private final TextView latencyText;
        /**
         * Label text, also used as the first part of the accessibility description built in
         * renderLatency.
         */
        private String countryText = "Страна не указана";
        private String profileId = "";
        /**
         * Runtime status taken from broadcasts or the snapshot; empty when unknown or not running.
         */
        private String status = "";
        /**
         * Countries offered by the profile; the picker and the auto and arrow wording need more
         * than one.
         */
        private JSONArray countries = new JSONArray();
        private String selectedCountry = "";
        /**
         * Stored choice for the current profile, either "auto" or a country code, reread from
         * CountrySelection on each metadata call.
         */
        private String mode = "auto";
        /**
         * Latency in milliseconds, -1 when there is none.
         */
        private long latency = -1L;
        /**
         * Measurement time, compared with elapsedRealtime; -1 when unknown.
         */
        private long measuredAt = -1L;
        /**
         * Time of the last runtime broadcast in this attachment, -1 before one arrives; once set,
         * file snapshots are ignored.
         */
        private long lastBroadcastAt = -1L;
        /**
         * Rerenders once a shown latency has gone stale.
         */
        private final Runnable stale = () -> renderLatency();

        ServerView(Context context) {
            super(context);
            setPadding(dp(context, 12), dp(context, 2), dp(context, 12), dp(context, 2));
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.HORIZONTAL);
            content.setGravity(Gravity.CENTER_VERTICAL);
            content.setPadding(dp(context, 14), 0, dp(context, 14), 0);
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setCornerRadius(dp(context, 18));
            background.setStroke(dp(context, 1), Color.rgb(231, 235, 240));
            content.setBackground(background);
            addView(content, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            flag = label(context, 25, INK, false);
            flag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
            flag.setGravity(Gravity.CENTER);
            content.addView(flag, new LinearLayout.LayoutParams(dp(context, 34), ViewGroup.LayoutParams.MATCH_PARENT));

            country = label(context, 15, INK, true);
            LinearLayout.LayoutParams countryParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            countryParams.setMargins(dp(context, 9), 0, dp(context, 8), 0);
            content.addView(country, countryParams);

            wifi = new WifiView(context);
            content.addView(wifi, new LinearLayout.LayoutParams(dp(context, 23), dp(context, 24)));

            LinearLayout latencyColumn = new LinearLayout(context);
            latencyColumn.setOrientation(LinearLayout.VERTICAL);
            latencyColumn.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            TextView latencyMode = label(context, 10, MUTED, false);
            latencyMode.setGravity(Gravity.END);
            latencyMode.setText("Отклик HTTPS");
            latencyColumn.addView(latencyMode, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            latencyText = label(context, 13, MUTED, true);
            latencyText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            latencyText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            latencyColumn.addView(latencyText, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams latencyParams = new LinearLayout.LayoutParams(
                    dp(context, 94), ViewGroup.LayoutParams.WRAP_CONTENT);
            latencyParams.setMargins(dp(context, 6), 0, 0, 0);
            content.addView(latencyColumn, latencyParams);
            setTooltipText("Отклик HTTPS через VPN: медиана трёх запросов по готовому TLS-соединению. "
                    + "Это не пинг до VPN-сервера и не скорость интернета.");

            // The inner row hides its children from accessibility; the outer view carries the
            // combined content description instead.
            content.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            // Both the row and the outer frame open the picker, so taps on the frame's padding
            // also count.
            content.setClickable(true);
            content.setOnClickListener(v -> chooseCountry());
            setClickable(true);
            setOnClickListener(v -> chooseCountry());
            metadata(new JSONObject());
            renderLatency();
        }

        private void chooseCountry() {
            // With one country or none there is nothing to choose, so only a hint toast appears.
            if (countries.length() <= 1) {
                Toast.makeText(getContext(),
                        "В конфигурации один сервер. Для выбора стран добавьте обновлённую ссылку подписки.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Selection is blocked in every active connection state.
            if ("connected".equals(status) || "checking".equals(status)
                    || "connecting".equals(status) || "reconnecting".equals(status)) {
                Toast.makeText(getContext(),
                        "Отключите VPN, чтобы изменить страну. Во время подключения сервер не меняется.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // The profile id is captured now, so the choice is saved for the profile shown when
            // the dialog opened.
            String id = profileId;
            // Entry 0 is auto and entries 1..n mirror countries, so values[which] maps a tapped
            // row straight back to its code.
            String[] values = new String[countries.length() + 1];
            String[] labels = new String[values.length];
            values[0] = "auto";
            labels[0] = "Авто — минимальный отклик";
            // If mode matches no listed code, checked stays -1 and no row is preselected.
            int checked = "auto".equals(mode) ? 0 : -1;
            for (int i = 1; i < values.length; i++) {
                String code = countries.optString(i - 1, "ZZ");
                values[i] = code;
                labels[i] = flag(code) + "  "
                        + new Locale("", code).getDisplayCountry(new Locale("ru", "RU"));
                if (code.equals(mode)) checked = i;
            }
            new AlertDialog.Builder(getContext())
                    .setTitle("Выберите страну")
                    .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                        CountrySelection.choose(getContext(), id, values[which]);
                        dialog.dismiss();
                    })
                    .setNegativeButton("Закрыть", null)
                    .show();
        }

        private void renderLatency() {
            // Only one stale callback is pending at a time.
            removeCallbacks(stale);
            long now = SystemClock.elapsedRealtime();
            // age is -1 when no measurement time is known, which keeps the value hidden.
            long age = measuredAt > 0L ? now - measuredAt : -1L;
            boolean displayed = "connected".equals(status)
                    && latency >= 0L && age >= 0L && age < STALE_MS;
            // Up to 150 ms is level 3 (green), up to 350 ms level 2 (amber), anything higher level
            // 1 (red), and hidden level 0 (muted). For example, 200 ms gives level 2, amber, "200
            // мс" and two lit arcs.
            int level = !displayed ? 0 : latency <= 150L ? 3 : latency <= 350L ? 2 : 1;
            int color = level == 3 ? GREEN : level == 2 ? AMBER : level == 1 ? RED : MUTED;
            String display = displayed ? latency + " мс" : "—";
            if (!TextUtils.equals(latencyText.getText(), display)) latencyText.setText(display);
            latencyText.setTextColor(color);
            wifi.setLevel(level, color);
            setContentDescription(countryText + ", "
                    + (displayed ? "отклик HTTPS через VPN " + latency + " миллисекунд, медиана трёх запросов" : "отклик HTTPS недоступен"));
            // Fires just after the value turns stale. A measurement 40 000 ms old schedules 5 001
            // ms ahead, when age 45 001 fails the check and the dash appears.
            if (displayed && isAttachedToWindow()) postDelayed(stale, STALE_MS - age + 1L);
        }

        /**
         * Applies the runtime file only if no broadcast has arrived since attach.
         */
        @Override
        void snapshot(JSONObject state) {
            // Once a runtime broadcast has arrived, it takes precedence over the
            // runtime file read by an asynchronous metadata refresh.
            if (lastBroadcastAt >= 0L) return;
            // A state that is not running counts as having no status, even if it stores one.
            status = state.optBoolean("running", false) ? state.optString("status", "") : "";
            latency = state.optLong("latency", -1L);
            measuredAt = state.optLong("latencyUpdatedMs", -1L);
            // Latency is kept only in the connected state.
            if (!"connected".equals(status)) {
                latency = -1L;
                measuredAt = -1L;
            }
            renderLatency();
        }

        @Override
        void runtime(Intent intent) {
            lastBroadcastAt = SystemClock.elapsedRealtime();
            if (intent.hasExtra("status")) status = intent.getStringExtra("status");
            if (intent.hasExtra("latency_ms")) {
                // The measurement time comes from the same broadcast, so value and time stay
                // paired.
                latency = intent.getLongExtra("latency_ms", -1L);
                measuredAt = intent.getLongExtra("latency_updated_ms", -1L);
            }
            if (!"connected".equals(status)) {
                latency = -1L;
                measuredAt = -1L;
            }
            renderLatency();
        }

        @Override
        void detached() {
            removeCallbacks(stale);
            latency = -1L;
            measuredAt = -1L;
            lastBroadcastAt = -1L;
            status = "";
            renderLatency();
        }

        @Override
        void metadata(JSONObject object) {
            // Each string from the file passes through clean with a cap: 128 for the id, 2 for the
            // selected country, 16 for the code and 100 for the name.
            String incomingProfileId = clean(object.optString("profileId", ""), 128);
            // A different profile clears the measured latency; a first load, with an empty
            // profileId, never does.
            if (!profileId.isEmpty() && !profileId.equals(incomingProfileId)) {
                latency = -1L;
                measuredAt = -1L;
            }
            profileId = incomingProfileId;
            JSONArray incomingCountries = object.optJSONArray("countries");
            countries = incomingCountries != null ? incomingCountries : new JSONArray();
            selectedCountry = clean(object.optString("selectedCountry", ""), 2);
            mode = CountrySelection.choice(getContext(), profileId);
            String code = clean(object.optString("countryCode", ""), 16).toUpperCase(Locale.ROOT);
            boolean validCode = code.length() == 2
                    && code.charAt(0) >= 'A' && code.charAt(0) <= 'Z'
                    && code.charAt(1) >= 'A' && code.charAt(1) <= 'Z';
            String name = clean(object.optString("name", ""), 100);
            // A valid code without a name falls back to the Russian display name for that code.
            if (validCode && name.isEmpty()) {
                name = new Locale("", code).getDisplayCountry(new Locale("ru", "RU"));
            }
            countryText = name.isEmpty() ? "Страна не указана" : name;
            // With several countries, an active connection shows the server actually reported, and
            // otherwise the stored choice.
            if (countries.length() > 1) {
                boolean due = "connected".equals(status) || "checking".equals(status)
                        || "connecting".equals(status) || "reconnecting".equals(status);
                if ("auto".equals(mode)) {
                    countryText = due && !name.isEmpty() ? "Авто · " + name : "Авто · выбор страны";
                    // In auto mode with no active connection no code is known, so the flag falls
                    // back to the globe.
                    code = due ? code : "";
                } else {
                    countryText = due && !name.isEmpty() ? name : new Locale("", mode)
                            .getDisplayCountry(new Locale("ru", "RU"));
                    // With a fixed choice and no active connection, the flag shows the chosen
                    // country.
                    code = due ? code : mode;
                    boolean selectedExists = false;
                    for (int index = 0; index < countries.length(); index++) {
                        if (mode.equals(countries.optString(index))) {
                            selectedExists = true;
                            break;
                        }
                    }
                    // A stored choice that is no longer in the list is marked unavailable.
                    if (!due && !selectedExists) countryText += " · недоступна";
                }
                countryText += " ▾";
            }
            if (!TextUtils.equals(country.getText(), countryText)) country.setText(countryText);
            // Anything other than two uppercase letters gets the globe emoji.
            String display = code.matches("[A-Z]{2}") ? flag(code) : "🌐";
            if (!TextUtils.equals(flag.getText(), display)) flag.setText(display);
            // The render runs again so the accessibility description picks up the new countryText.
            renderLatency();
        }
    }

    /**
     * Draws three arcs and a dot in a 24-unit box; a level of 0 to 3 lights that many arcs from
     * the inside out.
     */
    private static final class WifiView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF arc = new RectF();
        private int level = 0;
        private int activeColor = MUTED;

        WifiView(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void setLevel(int newLevel, int color) {
            // Redraws only when the level or color actually changes.
            if (level == newLevel && activeColor == color) return;
            level = newLevel;
            activeColor = color;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Scales to the smaller side and centers, so non-square bounds keep the icon's
            // proportions; a 23×24 dp view scales by its width.
            float scale = Math.min(getWidth(), getHeight()) / 24f;
            canvas.save();
            canvas.translate((getWidth() - 24f * scale) / 2f, (getHeight() - 24f * scale) / 2f);
            canvas.scale(scale, scale);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.1f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            for (int ring = 1; ring <= 3; ring++) {
                paint.setColor(level >= ring ? activeColor : Color.rgb(216, 222, 230));
                // Radii 4.1, 8.2 and 12.3 units around (12, 21); each arc sweeps 96° from 222°,
                // centred on straight up.
                float radius = 4.1f * ring;
                arc.set(12f - radius, 21f - radius, 12f + radius, 21f + radius);
                canvas.drawArc(arc, 222f, 96f, false, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            // The dot uses the active color whenever any level is lit, and is muted otherwise.
            paint.setColor(level > 0 ? activeColor : MUTED);
            canvas.drawCircle(12f, 21f, 1.6f, paint);
            canvas.restore();
        }
    }

    /**
     * Single-line, end-ellipsized text with font padding removed so the rows align tightly; the
     * size is in sp.
     */
    private static TextView label(Context context, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Expects at least two uppercase letters. For example, 'U' (85) becomes 85 + 127462 − 65 =
     * 127482.
     */
    private static String flag(String code) {
        // Maps each letter A-Z to its Unicode regional indicator symbol.
        return new String(Character.toChars(code.charAt(0) + 127462 - 65))
                + new String(Character.toChars(code.charAt(1) + 127462 - 65));
    }

    /**
     * Reads through AtomicFile. A missing file, a parse error or a body over 16 KiB yields an
     * empty object, so callers never receive null.
     */
    private static JSONObject readJson(File file) {
        try (InputStream inputStream = new AtomicFile(file).openRead();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            int read;
            while ((read = inputStream.read(buffer)) >= 0) {
                // The cap is checked before writing: 16 000 bytes buffered plus a 2 048-byte chunk
                // gives 18 048 > 16 384, so reading stops.
                if (output.size() + read > 16 * 1024) {
                    return new JSONObject();
                }
                output.write(buffer, 0, read);
            }
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Reads under the RuntimeStateStore lock, then keeps the state only if its pid is positive and
     * its stored process start matches the value read for that pid now; otherwise it returns an
     * empty object.
     */
    private static JSONObject readRuntime(File file) {
        JSONObject state;
        synchronized (RuntimeStateStore.INSTANCE) {
            state = readJson(file);
        }
        int pid = state.optInt("pid", -1);
        String started = state.optString("processStart", "");
        if (pid <= 0 || started.isEmpty()) return new JSONObject();
        try {
            String current = RuntimeStateStore.readProcessStartTime(pid);
            return current != null && started.equals(current) ? state : new JSONObject();
        } catch (RuntimeException ignored) {
            return new JSONObject();
        }
    }

    /**
     * Strips control and format characters, trims, then cuts to maxLength; null becomes an empty
     * string.
     */
    private static String clean(String value, int maxLength) {
        if (value == null) return "";
        String cleaned = value.replaceAll("[\\p{Cntrl}\\p{Cf}]", "").trim();
        return cleaned.length() > maxLength ? cleaned.substring(0, maxLength) : cleaned;
    }

    /**
     * Converts dp to pixels by display density, rounded: 12 dp at density 2.75 gives 33 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
