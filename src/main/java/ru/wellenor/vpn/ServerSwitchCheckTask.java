/*
 * Delayed check run on MainActivity and picked by mode: 0 settles a server switch, and any other
 * value resets the location display. Both compare the stored token with a sequence counter on the
 * activity. A newer switch or lookup therefore turns an older scheduled task into a no-op.
 */
package ru.wellenor.vpn;

import kotlin.jvm.internal.Intrinsics;
import ru.wellenor.vpn.service.UwUVpnService;

public final class ServerSwitchCheckTask implements Runnable {

    public final int mode;
    public final MainActivity activity;
    public final int token;

    public ServerSwitchCheckTask(MainActivity activity, int token, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MainActivity activity = this.activity;
                int $retryToken = this.token;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // The task exits unless its token still equals switchSeq, a switch is still marked
                // in progress, and the activity is alive. For example, token 4 while switchSeq has
                // moved to 5 means a newer switch owns the state.
                if (activity.switchSeq.get() != $retryToken || !activity.switchInProgress || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                activity.switchInProgress = false;
                // Whether the VPN service is running at this moment decides the final state. If it
                // is not, the UI is set to disconnected and a fixed warning status is shown.
                if (!UwUVpnService.isServiceRunning) {
                    activity.applyVpnState(false);
                    activity.showStatus("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0441\u0435\u0440\u0432\u0435\u0440. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443", "\u26a0", false);
                } else {
                    activity.applyVpnState(true);
                }
                return;
            }
            default: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Сбрасываем локацию только если ответ ещё актуален и VPN не активен
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    int currentSeq = activity.locationRequestSeq.get();
                    if (this.token == currentSeq && !activity.vpnActive) {
                        // The attempt counter is zeroed, and the displayed IP and location are
                        // reset to fixed texts.
                        activity.locationAttempts.set(0);
                        activity.updateIpInfo("\u041d\u0435 \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d", "\u0420\u043e\u0441\u0441\u0438\u044f");
                    }
                }
                return;
            }
        }
    }
}
