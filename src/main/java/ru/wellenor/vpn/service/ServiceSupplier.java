package ru.wellenor.vpn.service;

import java.util.function.Supplier;

public final class ServiceSupplier implements Supplier {
    public final int kind;

    public ServiceSupplier(int kind) {
        this.kind = kind;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        switch (this.kind) {
            case 0:
                return UwUVpnService.createThreadLocalInstance();
            default:
                return UwUVpnService.createSecondaryThreadLocalInstance();
        }
    }
}
