/*
 * A stateless Predicate whose test casts its argument to AllChatsActivity.Entry and returns the
 * boolean from a static AllChatsActivity helper.
 */
package org.telegram.ui;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final class AllChatsEntryPredicateThree implements Predicate {
    @Override
    public final boolean test(Object obj) {
        return AllChatsActivity.$r8$lambda$xyyVkQ5znZ4WuNLihFZllQ0X0Jk((AllChatsActivity.Entry) obj);
    }

    /**
     * Combining with and, negate or or goes through shared default implementations, not logic of
     * its own.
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
