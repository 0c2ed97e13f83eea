/*
 * Wraps a NearbyLanTransport and a long as a Predicate on NearbyLanDiscovery.Candidate. Every test
 * call passes the two captured values plus the candidate to a static method of NearbyLanTransport.
 * The and, negate and or methods are handed to a shared default helper.
 */
package org.telegram.messenger.nearby;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final /* synthetic */ class NearbyLanTransport$$ExternalSyntheticLambda18 implements Predicate {
    public final /* synthetic */ NearbyLanTransport f$0;
    /**
     * Constant for the life of this predicate and sent with each candidate.
     */
    public final /* synthetic */ long f$1;

    public /* synthetic */ NearbyLanTransport$$ExternalSyntheticLambda18(NearbyLanTransport nearbyLanTransport, long j) {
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
        // The cast to Candidate comes first, so an argument of another type throws
        // ClassCastException instead of reaching the transport.
        return NearbyLanTransport.$r8$lambda$0de8p__h60iXuf8yi45pyFiGIjc(this.f$0, this.f$1, (NearbyLanDiscovery.Candidate) obj);
    }
}
