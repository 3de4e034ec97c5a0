/*
 * Turns a status broadcast into an update of the stored UwUQuickTileService, using the extra_state
 * and extra_server_name extras.
 */
package ru.wellenor.vpn.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class QuickTileReceiver extends BroadcastReceiver {
    public final UwUQuickTileService tileService;

    public QuickTileReceiver(UwUQuickTileService tileService) {
        super();
        this.tileService = tileService;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null intent or a missing extra_state falls through to the inactive update at the end,
        // with a null server name.
        String state = intent != null ? intent.getStringExtra("extra_state") : null;
        String serverName = intent != null ? intent.getStringExtra("extra_server_name") : null;
        if (state != null) {
            // Switches on the hash, then confirms with equals. connected and auto_failover mark
            // the tile active with the server name. connecting shows a progress label with UI
            // state 0. Every other state, including unknown ones, marks it inactive.
            int stateHash = state.hashCode();
            if (stateHash != -775651656) {
                if (stateHash != -579210487) {
                    if (stateHash == 1962646914 && state.equals("auto_failover")) {
                        this.tileService.updateTileState(true, serverName);
                        return;
                    }
                } else if (state.equals("connected")) {
                    this.tileService.updateTileState(true, serverName);
                    return;
                }
            } else if (state.equals("connecting")) {
                this.tileService.updateTileUiState(0, "Подключение...");
                return;
            }
        }
        this.tileService.updateTileState(false, serverName);
    }
}
