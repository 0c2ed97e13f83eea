/*
 * Binds a NearbyLanTransport and a long to a Predicate over NearbyLanDiscovery.Candidate values.
 * test forwards the transport, the long and the candidate to a static method of
 * NearbyLanTransport. and, negate and or come from a shared default helper rather than being
 * written out here.
 */
package org.telegram.messenger.nearby;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final /* synthetic */ class NearbyLanTransport$$ExternalSyntheticLambda17 implements Predicate {
    public final /* synthetic */ NearbyLanTransport f$0;
    /**
     * Set once in the constructor and reused for every candidate tested.
     */
    public final /* synthetic */ long f$1;

    public /* synthetic */ NearbyLanTransport$$ExternalSyntheticLambda17(NearbyLanTransport nearbyLanTransport, long j) {
        this.f$0 = nearbyLanTransport;
        this.f$1 = j;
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
        // A non-Candidate argument fails the cast with ClassCastException; otherwise the static
        // method's result is returned as is.
        return NearbyLanTransport.$r8$lambda$_TBSguVdA9cS5I7LZo0YLa2qVe8(this.f$0, this.f$1, (NearbyLanDiscovery.Candidate) obj);
    }
}
