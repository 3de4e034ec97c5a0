/*
 * Runnable that dispatches on kind. Kinds 0 and 1 pass value to UwUVpnService.runScheduledTask and
 * runScheduledFollowUp. Any other kind shows a clock-skew warning on a MainActivity.
 */
package ru.wellenor.vpn.service;

import android.content.ContextWrapper;

import kotlin.jvm.internal.Intrinsics;

import ru.wellenor.vpn.MainActivity;

public final class ServiceActionTask implements Runnable {
    public final int kind;
    public final ContextWrapper target;
    public final long value;

    public ServiceActionTask(ContextWrapper target, long value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        long value = this.value;
        ContextWrapper context = this.target;
        // target must be a UwUVpnService for kinds 0 and 1 and a MainActivity otherwise, or the
        // cast throws ClassCastException.
        switch (kind) {
            case 0:
                UwUVpnService.runScheduledTask((UwUVpnService) context, value);
                return;
            case 1:
                UwUVpnService.runScheduledFollowUp((UwUVpnService) context, value);
                return;
            default:
                MainActivity mainActivity = (MainActivity) context;
                Intrinsics.checkNotNullParameter(mainActivity, "");
                // Skipped when the activity is finishing or destroyed. The value is printed as
                // absolute seconds, so -30 and 30 both show 30.
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    MainActivity.showStatus(mainActivity, "⚠️ Часы устройства сбиты на " + Math.abs(value) + "с! Синхронизируйте время в Android.", false);
                }
                return;
        }
    }
}
