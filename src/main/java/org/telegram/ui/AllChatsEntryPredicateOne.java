/*
 * A stateless Predicate that casts each tested object to AllChatsActivity.Entry and returns
 * whatever a static AllChatsActivity helper answers for it.
 */
package org.telegram.ui;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final class AllChatsEntryPredicateOne implements Predicate {
    @Override
    public final boolean test(Object obj) {
        return AllChatsActivity.$r8$lambda$PbF9LiLFVsHHkv4flhMip7SD638((AllChatsActivity.Entry) obj);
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
