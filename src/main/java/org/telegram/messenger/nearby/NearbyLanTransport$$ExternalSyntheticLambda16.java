/*
 * Turns a captured NearbyLanTransport and a captured long into a Predicate over
 * NearbyLanDiscovery.Candidate objects. Each test passes both captured values and the tested
 * candidate to a static method of NearbyLanTransport and returns its answer. The and, negate and
 * or combinators are handed to a shared default helper.
 */
package org.telegram.messenger.nearby;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final /* synthetic */ class NearbyLanTransport$$ExternalSyntheticLambda16 implements Predicate {
    public final /* synthetic */ NearbyLanTransport f$0;
    /**
     * Fixed at construction and passed unchanged to every test call.
     */
    public final /* synthetic */ long f$1;

    public /* synthetic */ NearbyLanTransport$$ExternalSyntheticLambda16(NearbyLanTransport nearbyLanTransport, long j) {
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
        // The argument is cast to Candidate first, so any other type throws ClassCastException
        // before the transport is consulted.
        return NearbyLanTransport.$r8$lambda$G9PiQKIXkesVxKsmc_hVk12G2NA(this.f$0, this.f$1, (NearbyLanDiscovery.Candidate) obj);
    }
}
