/*
 * Runs the app's Quick Settings tile. While the system is listening, the tile publishes itself in
 * the static instance and asks for a refresh off the main thread; applyState then paints a
 * ViewState onto it. A click, deferred through unlockAndRun on a locked device, posts a UiCallback
 * carrying the look the tile currently shows. launchActivity opens the app and collapses the
 * panel.
 */
package com.talvenia.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import app.ui.TileAction;
import app.ui.ConnectionLook;
import app.ui.DeferredClick;
import app.ui.LocationId;
import app.ui.StatusPlace;
import app.ui.UiCallback;
import app.ui.VpnHelper;
import app.ui.VpnUtils;
import app.ui.ViewState;

public final class QuickTile extends TileService {
    /**
     * Volatile so that other threads see the tile currently listening, or null once it has
     * stopped.
     */
    public static volatile QuickTile instance;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Builds the app intent for the given action and starts it while collapsing the panel. Any
     * exception is logged by class name only, so a failed launch never propagates.
     */
    public static void launchActivity(QuickTile tile, TileAction action) {
        Intent intent = VpnHelper.buildIntent(tile, action);
        try {
            // From Android 14 (API 34) the PendingIntent overload is used, and the Intent overload
            // only below that. Request codes 31 for DISCONNECT_IN_APP and 30 otherwise keep the
            // two PendingIntents distinct, so FLAG_UPDATE_CURRENT does not overwrite one with the
            // other.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                int requestCode = action == TileAction.DISCONNECT_IN_APP ? 31 : 30;
                PendingIntent pending = PendingIntent.getActivity(tile, requestCode, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                tile.startActivityAndCollapse(pending);
                return;
            }
            tile.startActivityAndCollapse(intent);
        } catch (Exception e) {
            Log.i("TalveNia", "tile: app not opened: " + e.getClass().getSimpleName());
        }
    }

    public static final void applyState(QuickTile tile, ViewState state) {
        ConnectionLook look = state.look;
        Tile tileObj = tile.getQsTile();
        // getQsTile can be null when the tile is not bound; then nothing is drawn.
        if (tileObj == null) return;
        // Only DISCONNECTED shows as inactive; every other look, including intermediate ones,
        // shows as active.
        tileObj.setState(look == ConnectionLook.DISCONNECTED ? Tile.STATE_INACTIVE : Tile.STATE_ACTIVE);
        tileObj.setLabel(VpnUtils.getLocalizedString(tile, R.string.app_name));
        tileObj.setIcon(Icon.createWithResource(tile, R.drawable.ic_notification));
        String subtitle;
        StatusPlace place;
        // The subtitle is the location label only when connected with a LocationId place; in every
        // other case it is the localized status string.
        if (look == ConnectionLook.CONNECTED && (place = state.place) instanceof LocationId) {
            subtitle = VpnHelper.locationLabel(tile, place);
        } else {
            subtitle = VpnUtils.getLocalizedString(tile, state.status);
        }
        // setSubtitle exists from API 29 and setStateDescription from API 30, so older devices get
        // only state, label, icon and content description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tileObj.setSubtitle(subtitle);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            tileObj.setStateDescription(VpnHelper.statusText(tile, state));
        }
        tileObj.setContentDescription(VpnUtils.getLocalizedString(tile, R.string.app_name));
        tileObj.updateTile();
    }

    @Override // android.service.quicksettings.TileService
    public final void onClick() {
        super.onClick();
        if (isLocked()) {
            // On a locked device the click is replayed as DeferredClick(4, this) after the user
            // unlocks.
            unlockAndRun(new DeferredClick(4, this));
            return;
        }
        Tile tile = getQsTile();
        // The tile's own state is read back: active maps to CONNECTED, while inactive or a missing
        // tile maps to DISCONNECTED. That current look, not a target, is what UiCallback receives,
        // along with kind 6.
        boolean connected = tile != null && tile.getState() == Tile.STATE_ACTIVE;
        ConnectionLook target = connected ? ConnectionLook.CONNECTED : ConnectionLook.DISCONNECTED;
        VpnHelper.postCallback(this, new UiCallback(this, target, 6));
    }

    @Override // android.service.quicksettings.TileService
    public final void onStartListening() {
        super.onStartListening();
        // The instance is published before the refresh is requested.
        instance = this;
        VpnHelper.runOffMain(this, null);
    }

    @Override // android.service.quicksettings.TileService
    public final void onStopListening() {
        // Cleared only if no newer tile instance has already replaced this one.
        if (instance == this) instance = null;
        super.onStopListening();
    }
}
