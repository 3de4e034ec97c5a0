/*
 * Handles two button kinds by mode: 0 is the skip action of an update dialog on MainActivity, and
 * any other value is a tap on a server row from ScreenFactory. The versionCode field carries the
 * skipped version code in mode 0 but the server's list position otherwise. A server tap either
 * hands off to the home screen's selectServer or updates MainActivity's selection, connects or
 * switches, and then shows the dashboard.
 */
package ru.wellenor.vpn;

import android.app.Dialog;
import android.view.View;

import ru.wellenor.vpn.service.UwUVpnService;
import ru.wellenor.vpn.util.StorageUtils;
import ru.wellenor.vpn.ui.HomeScreenController;
import ru.wellenor.vpn.ui.NavTab;
import ru.wellenor.vpn.ui.ScreenFactory;
import kotlin.jvm.internal.Intrinsics;

public final class ButtonActionClick implements View.OnClickListener {

    public final int mode;
    public final Object target;
    public final Object owner;
    public final int versionCode;

    public ButtonActionClick(int versionCode, int mode, Object target, Object owner) {
        this.mode = mode;
        this.target = target;
        this.owner = owner;
        this.versionCode = versionCode;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        int index = this.versionCode;
        Object owner = this.owner;
        Object target = this.target;
        switch (mode) {
            case 0: {
                Dialog $dialog = (Dialog) target;
                MainActivity activity = (MainActivity) owner;
                Intrinsics.checkNotNullParameter($dialog, "$dialog");
                Intrinsics.checkNotNullParameter(activity, "this$0");
                $dialog.dismiss();
                activity.errorDialog = null;
                // The code is saved with apply, so the write is asynchronous and the click returns
                // at once.
                StorageUtils.INSTANCE.getSafePrefs(activity).edit().putInt("skipped_version_code", index).apply();
                break;
            }
            default: {
                AndroidServer srv = (AndroidServer) target;
                ScreenFactory factory = (ScreenFactory) owner;
                Intrinsics.checkNotNullParameter(srv, "$srv");
                Intrinsics.checkNotNullParameter(factory, "this$0");
                boolean isCsqtt = srv.isCsqtt();
                HomeScreenController host = factory.host;
                // Csqtt and whitelist servers go through the home screen's own selectServer. Every
                // other server is selected directly on MainActivity below.
                if (isCsqtt || srv.isWhitelist()) {
                    host.selectServer(srv, index);
                } else {
                    VpnController vpnController = host.vpnController;
                    MainActivity activity = vpnController.activity;
                    // Index, raw config and selection are all updated before the connection
                    // decision below.
                    activity.selectedIndex = index;
                    activity.activeConfig = srv.getRawConfigJson();
                    activity.selectServer(srv);
                    // If the VPN is active, or the service is already running or starting, the
                    // change is made as a live switch. Only when nothing is up is a task with code
                    // 18 posted to mainHandler 300 ms later.
                    if (activity.vpnActive) {
                        activity.switchServer(srv, index);
                    } else {
                        if (UwUVpnService.isServiceRunning || UwUVpnService.isServiceStarting) {
                            activity.switchServer(srv, index);
                        } else {
                            activity.mainHandler.postDelayed(new MainActivityActionTask(activity, 18), 300L);
                        }
                    }
                    // Only this path navigates to the dashboard; the csqtt and whitelist path does
                    // not navigate here.
                    host.showScreen(NavTab.DASHBOARD, true);
                }
                break;
            }
        }
    }
}
