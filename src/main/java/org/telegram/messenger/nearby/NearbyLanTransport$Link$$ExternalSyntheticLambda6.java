/*
 * Turns a captured long and a captured List into a Predicate over NearbyLanTransport.Outgoing.
 * Each test forwards the long, the list and the outgoing item to a static method of
 * NearbyLanTransport.Link. The and, negate and or combinators come from a shared default helper.
 */
package org.telegram.messenger.nearby;

import j$.util.function.Predicate$_CC;

import java.util.List;
import java.util.function.Predicate;

public final /* synthetic */ class NearbyLanTransport$Link$$ExternalSyntheticLambda6 implements Predicate {
    public final /* synthetic */ long f$0;
    /**
     * Held by reference and handed unchanged to the static method for every item.
     */
    public final /* synthetic */ List f$1;

    public /* synthetic */ NearbyLanTransport$Link$$ExternalSyntheticLambda6(long j, List list) {
        this.f$0 = j;
        this.f$1 = list;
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
        // A non-Outgoing argument fails the cast with ClassCastException before Link's method
        // runs.
        return NearbyLanTransport.Link.$r8$lambda$JEnL97F10rRN3TW1_4lf4Psz3oA(this.f$0, this.f$1, (NearbyLanTransport.Outgoing) obj);
    }
}
