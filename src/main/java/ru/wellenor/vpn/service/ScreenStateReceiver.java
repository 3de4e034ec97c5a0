/*
 * Records screen transitions on the stored UwUVpnService by writing its fields directly.
 */
package ru.wellenor.vpn.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class ScreenStateReceiver extends BroadcastReceiver {
    public final UwUVpnService service;

    public ScreenStateReceiver(UwUVpnService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        UwUVpnService uwUVpnService;
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Screen off clears isScreenOn. Screen on and user present set it, raise
            // screenJustWokeUp, and stamp lastScreenWakeTime in wall-clock milliseconds. Other
            // actions return without touching any state.
            if (Intrinsics.areEqual(action, Intent.ACTION_SCREEN_OFF)) {
                uwUVpnService = this.service;
                uwUVpnService.isScreenOn = false;
            } else {
                if (!Intrinsics.areEqual(action, Intent.ACTION_SCREEN_ON) && !Intrinsics.areEqual(action, Intent.ACTION_USER_PRESENT)) {
                    return;
                }
                uwUVpnService = this.service;
                uwUVpnService.isScreenOn = true;
                uwUVpnService.screenJustWokeUp = true;
                uwUVpnService.lastScreenWakeTime = System.currentTimeMillis();
            }
            // Both handled transitions reset consecutiveProbeFailures to 0, so failures counted
            // before the change do not carry over.
            uwUVpnService.consecutiveProbeFailures = 0;
        }
    }
}
