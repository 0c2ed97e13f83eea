/*
 * Provides a Quick Settings tile that turns manual driving speech mode on and off. A click flips
 * the stored flag, and both callbacks redraw the tile's label, icon and active state from that
 * flag.
 */
package org.telegram.messenger;

import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public final class SpeechDrivingTile extends TileService {
    @Override
    public void onStartListening() {
        super.onStartListening();
        render();
    }

    @Override
    public void onClick() {
        super.onClick();
        CarSpeechMode.setManualEnabled(!CarSpeechMode.manualEnabled());
        render();
    }

    private void render() {
        final Tile tile = getQsTile();
        // Returns without drawing when the system has not bound a tile yet.
        if (tile == null) return;
        tile.setLabel(LocaleController.getString(R.string.SpeechDrivingManual));
        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_speech_driving));
        tile.setState(CarSpeechMode.manualEnabled() ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
    }
}
