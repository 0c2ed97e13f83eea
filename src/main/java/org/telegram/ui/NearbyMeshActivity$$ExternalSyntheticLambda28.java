/*
 * A stateless Predicate over peer strings. test casts its input to String and is true when
 * NearbySettings.blocked reports it. and, negate and or use the shared default helpers.
 */
package org.telegram.ui;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

import org.telegram.messenger.nearby.NearbySettings;

public final class NearbyMeshActivity$$ExternalSyntheticLambda28 implements Predicate {
    public final boolean test(Object obj) {
        return NearbySettings.blocked((String) obj);
    }

    public Predicate and(Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }

    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    public Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }
}
