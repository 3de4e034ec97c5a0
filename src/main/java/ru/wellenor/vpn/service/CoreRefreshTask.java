/*
 * Runnable that calls performInFlightCoreRefresh on the stored service. Both switch branches do
 * exactly the same, so the mode value passed to the constructor has no effect on what run does.
 */
package ru.wellenor.vpn.service;

import kotlin.jvm.internal.Intrinsics;

public final class CoreRefreshTask implements Runnable {
    public final int mode;
    public final UwUVpnService service;

    public CoreRefreshTask(UwUVpnService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        UwUVpnService service = this.service;
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(service, "");
                service.performInFlightCoreRefresh();
                break;
            default:
                Intrinsics.checkNotNullParameter(service, "");
                service.performInFlightCoreRefresh();
                break;
        }
    }
}
