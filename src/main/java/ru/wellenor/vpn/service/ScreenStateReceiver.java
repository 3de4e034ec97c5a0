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
            if (Intrinsics.areEqual(action, "android.intent.action.SCREEN_OFF")) {
                uwUVpnService = this.service;
                uwUVpnService.isScreenOn = false;
            } else {
                if (!Intrinsics.areEqual(action, "android.intent.action.SCREEN_ON") && !Intrinsics.areEqual(action, "android.intent.action.USER_PRESENT")) {
                    return;
                }
                uwUVpnService = this.service;
                uwUVpnService.isScreenOn = true;
                uwUVpnService.screenJustWokeUp = true;
                uwUVpnService.lastScreenWakeTime = System.currentTimeMillis();
            }
            uwUVpnService.consecutiveProbeFailures = 0;
        }
    }
}
