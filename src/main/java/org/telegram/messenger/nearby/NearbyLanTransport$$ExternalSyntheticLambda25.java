/*
 * Gives a Predicate over Map.Entry objects that captures only a long, with no transport instance.
 * Each test passes that long and the entry to a static method of NearbyLanTransport and returns
 * its result. and, negate and or are handed to a shared default helper.
 */
package org.telegram.messenger.nearby;

import j$.util.function.Predicate$_CC;

import java.util.Map;
import java.util.function.Predicate;

public final /* synthetic */ class NearbyLanTransport$$ExternalSyntheticLambda25 implements Predicate {
    /**
     * The only captured state, set in the constructor and reused for every entry tested.
     */
    public final /* synthetic */ long f$0;

    public /* synthetic */ NearbyLanTransport$$ExternalSyntheticLambda25(long j) {
        this.f$0 = j;
    }

    @Override // java.util.function.Predicate
    public /* synthetic */ Predicate and(Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }

    @Override // java.util.function.Predicate
    public /* synthetic */ Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    @Override // java.util.function.Predicate
    public /* synthetic */ Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // A non-Map.Entry argument throws ClassCastException at the cast; the entry's key and
        // value types are not checked here.
        return NearbyLanTransport.$r8$lambda$Brw5uM_Nb_F5xHWANZb_4OZp3Ro(this.f$0, (Map.Entry) obj);
    }
}
