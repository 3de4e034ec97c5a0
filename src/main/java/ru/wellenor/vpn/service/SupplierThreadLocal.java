/*
 * ThreadLocal whose first get on each thread calls the stored ServiceSupplier, so each thread
 * keeps its own object.
 */
package ru.wellenor.vpn.service;

import java.util.function.Supplier;

public final class SupplierThreadLocal extends ThreadLocal {
    public final Supplier factory;

    public SupplierThreadLocal(ServiceSupplier serviceSupplier) {
        this.factory = serviceSupplier;
    }

    @Override
    public final Object initialValue() {
        return this.factory.get();
    }
}
