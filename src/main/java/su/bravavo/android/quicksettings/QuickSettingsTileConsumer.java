/*
 * Forwards each result, cast to Integer, to QuickSettingsTilePrompter.onAddTileResult.
 */
package su.bravavo.android.quicksettings;

import java.util.function.Consumer;

public final class QuickSettingsTileConsumer implements Consumer {
    @Override public void accept(Object result) { QuickSettingsTilePrompter.onAddTileResult((Integer) result); }
}
