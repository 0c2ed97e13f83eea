/*
 * Returns the larger of two Long values, boxed again as a Long, through the BiFunction interface;
 * andThen is handed to a shared default helper.
 */
package org.telegram.messenger.nearby;

import j$.util.function.BiFunction$_CC;

import java.util.function.BiFunction;
import java.util.function.Function;

public final /* synthetic */ class NearbyLanTransport$$ExternalSyntheticLambda11 implements BiFunction {
    @Override // java.util.function.BiFunction
    public /* synthetic */ BiFunction andThen(Function function) {
        return BiFunction$_CC.$default$andThen(this, function);
    }

    @Override // java.util.function.BiFunction
    public final Object apply(Object obj, Object obj2) {
        // Both arguments are unboxed, so a null or non-Long argument throws; for 5 and 9 the
        // result is 9.
        return Long.valueOf(Math.max(((Long) obj).longValue(), ((Long) obj2).longValue()));
    }
}
