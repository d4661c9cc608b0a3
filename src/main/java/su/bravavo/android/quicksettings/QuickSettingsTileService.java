package su.bravavo.android.quicksettings;

import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import app.profile.RuntimeStateStore;

import su.bravavo.android.vpn.BravaVoService;

/**
 * Quick settings tile. It shows whether the tunnel runs, as the runtime file says. A tap on a
 * running tunnel sends STOP; otherwise the service starts without an action and resumes the last
 * tunnel from its resume file, as a sticky restart does.
 */
public final class QuickSettingsTileService extends TileService {
    @Override
    public void onStartListening() {
        Tile tile = getQsTile();
        if (tile == null) return;
        tile.setState(RuntimeStateStore.INSTANCE.isRunning(this) ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
    }

    @Override
    public void onClick() {
        Intent intent = new Intent(this, BravaVoService.class);
        if (RuntimeStateStore.INSTANCE.isRunning(this)) intent.setAction("su.bravavo.android.action.STOP");
        startService(intent);
    }
}
