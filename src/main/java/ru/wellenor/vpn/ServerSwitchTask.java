/*
 * Makes the activity select a server, with one of three levels of guarding chosen by mode. Mode 0
 * requires a non-null server but skips lifecycle checks. Mode 1 checks that the activity is alive
 * and passes the server through as is. Any other mode also requires the home screen controller,
 * then updates its status line and requests the exit IP after selecting.
 */
package ru.wellenor.vpn;

import kotlin.jvm.internal.Intrinsics;
import ru.wellenor.vpn.ui.HomeScreenController;

public final class ServerSwitchTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final AndroidServer server;

    public ServerSwitchTask(MainActivity mainActivity, AndroidServer androidServer, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.server = androidServer;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                AndroidServer androidServer = this.server;
                // Throws right away if the server is null, so selectServer is never reached with
                // null on this path.
                Intrinsics.checkNotNull(androidServer);
                mainActivity.selectServer(androidServer);
                break;
            case 1:
                MainActivity mainActivity2 = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity2, "this$0");
                if (!mainActivity2.isFinishing() && !mainActivity2.isDestroyed()) {
                    // Here the server may be null; it is handed to selectServer unchanged.
                    mainActivity2.selectServer(this.server);
                    break;
                } else {
                    return;
                }
            default:
                MainActivity mainActivity3 = this.activity;
                AndroidServer androidServer2 = this.server;
                Intrinsics.checkNotNullParameter(mainActivity3, "this$0");
                if (!mainActivity3.isFinishing() && !mainActivity3.isDestroyed() && mainActivity3.uiHost != null) {
                    mainActivity3.selectServer(androidServer2);
                    HomeScreenController homeScreenController = mainActivity3.uiHost;
                    if (homeScreenController == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("uiHost");
                        throw null;
                    }
                    // The status text announces switching to the server's name with its country
                    // suffix stripped. It is shown with the activity's current active and
                    // connecting flags.
                    homeScreenController.setConnectionState(mainActivity3.vpnActive, mainActivity3.connecting, "Переключение на " + MainActivity.stripCountrySuffix(androidServer2.getName()) + "...");
                    mainActivity3.fetchExitIp();
                    break;
                } else {
                    return;
                }
        }
    }
}
