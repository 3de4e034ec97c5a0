/*
 * Sends a click from ScreenFactory's views to the host or the VpnController, chosen by an action
 * code. Codes 0 and 3, and any code not listed, open the CABINET tab. Code 1 shows the
 * subscription QR. Code 2 spins the view and refreshes. Code 4 fetches the exit IP. Code 5 opens
 * the SERVERS tab.
 */
package ru.wellenor.vpn.ui;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;
import ru.wellenor.vpn.MainActivity;
import ru.wellenor.vpn.VpnController;

public final class RouteClickListener implements View.OnClickListener {
    public final int action;
    public final ScreenFactory screenFactory;

    public RouteClickListener(ScreenFactory screenFactory, int action) {
        this.action = action;
        this.screenFactory = screenFactory;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        ScreenFactory screenFactory = this.screenFactory;
        switch (i) {
            case 0:
                Intrinsics.checkNotNullParameter(screenFactory, "this$0");
                screenFactory.host.showScreen(NavTab.CABINET, true);
                return;
            case 1:
                Intrinsics.checkNotNullParameter(screenFactory, "this$0");
                screenFactory.host.vpnController.showSubscriptionQr();
                return;
            case 2:
                Intrinsics.checkNotNullParameter(screenFactory, "this$0");
                // rotationBy adds 360 degrees to the current rotation over 550 ms, so a second tap
                // keeps spinning from wherever the view is. This is the only case that uses the
                // clicked view, so it must be non-null here.
                view.animate().rotationBy(360.0f).setDuration(550L).start();
                // The refresh is started at the same time as the animation; the animation does not
                // wait for it.
                screenFactory.host.vpnController.refreshIfIdle();
                return;
            case 3:
                Intrinsics.checkNotNullParameter(screenFactory, "this$0");
                screenFactory.host.showScreen(NavTab.CABINET, true);
                return;
            case 4:
                Intrinsics.checkNotNullParameter(screenFactory, "this$0");
                VpnController vpnController = screenFactory.host.vpnController;
                vpnController.getClass();
                vpnController.activity.fetchExitIp();
                return;
            case 5:
                Intrinsics.checkNotNullParameter(screenFactory, "this$0");
                screenFactory.host.showScreen(NavTab.SERVERS, true);
                return;
            default:
                Intrinsics.checkNotNullParameter(screenFactory, "this$0");
                screenFactory.host.showScreen(NavTab.CABINET, true);
                return;
        }
    }
}
