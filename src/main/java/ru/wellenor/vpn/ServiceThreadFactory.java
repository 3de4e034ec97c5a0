/*
 * Builds threads for executors, with the mode picking how. Mode 0 makes a daemon thread named for
 * ping work; modes 1 to 3 and any other value each call a different static factory of
 * UwUVpnService.
 */
package ru.wellenor.vpn;

import java.util.concurrent.ThreadFactory;

/**
 * {@link ThreadFactory}, где режим выбирает способ создания потока:
 * режим 0 — фоновый поток для пингов, остальные — фабрики {@code UwUVpnService}.
 */
public final class ServiceThreadFactory implements ThreadFactory {
    public final int mode;
    public ServiceThreadFactory(int mode) { this.mode = mode; }
    @Override public Thread newThread(Runnable r) {
        switch (mode) {
            case 0: {
                Thread thread = new Thread(r, "UwU-PingWorker");
                // A daemon thread does not stop the JVM from exiting.
                thread.setDaemon(true);
                return thread;
            }
            case 1: return ru.wellenor.vpn.service.UwUVpnService.newServiceThread(r);
            case 2: return ru.wellenor.vpn.service.UwUVpnService.newBackgroundThread(r);
            case 3: return ru.wellenor.vpn.service.UwUVpnService.newTaskThread(r);
            // Any value outside 0 to 3, such as 4 or -1, ends up here.
            default: return ru.wellenor.vpn.service.UwUVpnService.newWorkerThread(r);
        }
    }
}
