package su.bravavo.android.quicksettings;

import android.content.ComponentName;
import android.content.Context;
import android.service.quicksettings.TileService;

/** Asks the system to refresh the tile after the runtime status changed. */
public final class QuickSettingsTileNotifier {
    private QuickSettingsTileNotifier() {}

    /**
     * The system binds the tile and calls onStartListening. Failures, such as no quick settings on
     * the device, are ignored: the tile reads the status again when it is next shown.
     */
    public static void requestUpdate(Context context) {
        try {
            TileService.requestListeningState(context, new ComponentName(context, QuickSettingsTileService.class));
        } catch (RuntimeException ignored) {
        }
    }
}
