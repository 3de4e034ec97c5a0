/*
 * Supplier whose kind picks the factory: 0 calls UwUVpnService.newLogDateFormat, and any other
 * value calls newSessionRandom.
 */
package ru.wellenor.vpn.service;

import java.util.function.Supplier;

public final class ServiceSupplier implements Supplier {
    public final int kind;

    public ServiceSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return UwUVpnService.newLogDateFormat();
            default:
                return UwUVpnService.newSessionRandom();
        }
    }
}
