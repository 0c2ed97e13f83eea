/*
 * A Predicate with no fields that casts each object to AllChatsActivity.Entry and takes its result
 * from a static AllChatsActivity helper.
 */
package org.telegram.ui;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final class AllChatsEntryPredicateTwo implements Predicate {
    @Override
    public final boolean test(Object obj) {
        return AllChatsActivity.$r8$lambda$3YntMI_VpAb_mrNVxVVhTYWtZlA((AllChatsActivity.Entry) obj);
    }

    /**
     * The and, negate and or combinators here are built by shared default implementations.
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
