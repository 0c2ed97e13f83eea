/*
 * A stateless Predicate that casts each tested object to AllChatsActions.Target and returns the
 * answer of a static AllChatsActivity helper.
 */
package org.telegram.ui;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final class AllChatsTargetPredicate implements Predicate {
    @Override
    public final boolean test(Object obj) {
        return AllChatsActivity.$r8$lambda$kx_33Z_3HRpDgaZQa4LClKGNpng((AllChatsActions.Target) obj);
    }

    /**
     * The and, negate and or methods build combined predicates through shared default
     * implementations.
     */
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
