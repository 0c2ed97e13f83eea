/*
 * Makes a Predicate over NearbyLanDiscovery.Candidate from a captured NearbyLanTransport and a
 * captured long. test hands both values and the candidate to a static method of NearbyLanTransport
 * and returns what it gives back. and, negate and or are handed to a shared default helper.
 */
package org.telegram.messenger.nearby;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final /* synthetic */ class NearbyLanTransport$$ExternalSyntheticLambda20 implements Predicate {
    public final /* synthetic */ NearbyLanTransport f$0;
    /**
     * Assigned once by the constructor and passed to the static method on each test.
     */
    public final /* synthetic */ long f$1;

    public /* synthetic */ NearbyLanTransport$$ExternalSyntheticLambda20(NearbyLanTransport nearbyLanTransport, long j) {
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
        // Casting to Candidate happens before the call, so any other argument type throws
        // ClassCastException.
        return NearbyLanTransport.$r8$lambda$N4aU1EkrxfCB1SQf_qc9qMnifc8(this.f$0, this.f$1, (NearbyLanDiscovery.Candidate) obj);
    }
}
