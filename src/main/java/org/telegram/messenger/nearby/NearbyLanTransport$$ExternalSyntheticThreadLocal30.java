package org.telegram.messenger.nearby;

import java.util.function.Supplier;

/**
 * Gives each thread its own value, made by the supplied Supplier the first time that thread reads
 * it without an earlier set.
 */
public final /* synthetic */ class NearbyLanTransport$$ExternalSyntheticThreadLocal30<T> extends ThreadLocal<T> {
    public final Supplier initialValueSupplier;

    public /* synthetic */ NearbyLanTransport$$ExternalSyntheticThreadLocal30(Supplier supplier) {
        this.initialValueSupplier = supplier;
    }

    @Override // java.lang.ThreadLocal
    protected final T initialValue() {
        // Calls the supplier once per thread, and again after that thread's remove.
        return (T) this.initialValueSupplier.get();
    }
}
