package su.bravavo.android.quicksettings;

import android.app.Activity;
import android.app.StatusBarManager;
import android.content.ComponentName;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Log;

import app.profile.DirectExecutor;

import su.bravavo.android.R;

/**
 * Offers to add the quick settings tile (API 33+). The system shows its own dialog, answers
 * without one when the tile is already added, and turns down repeats the user refused before.
 */
public final class QuickSettingsTilePrompter {
    private QuickSettingsTilePrompter() {}

    public static void maybeRequestAddTile(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        StatusBarManager manager = activity.getSystemService(StatusBarManager.class);
        if (manager == null) return;
        manager.requestAddTileService(
            new ComponentName(activity, QuickSettingsTileService.class),
            activity.getString(R.string.app_name),
            Icon.createWithResource(activity, R.drawable.ic_stat_bravavo),
            DirectExecutor.INSTANCE,
            new QuickSettingsTileConsumer()
        );
    }

    /** One of StatusBarManager's TILE_ADD_REQUEST_RESULT_* or TILE_ADD_REQUEST_ERROR_* codes. */
    public static void onAddTileResult(Integer result) {
        Log.i("QuickSettingsTile", "Add tile request result: " + result);
    }
}
