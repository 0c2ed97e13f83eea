/*
 * Adapts a static test on TgRuVideoPeers into a Predicate over TgRuVideoPeers.Account, so accounts
 * can be filtered with it; the and, negate and or combinators use the shared default
 * implementations in Predicate$_CC.
 */
package org.telegram.messenger.nearby;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final /* synthetic */ class TgRuVideoPeers$$ExternalSyntheticLambda6 implements Predicate {
    @Override // java.util.function.Predicate
    public final /* synthetic */ boolean test(Object obj) {
        // The argument is cast to Account first, so passing any other type throws
        // ClassCastException.
        return TgRuVideoPeers.$r8$lambda$j_o2HAMTgrRzipX3g2FknXDhqDY((TgRuVideoPeers.Account) obj);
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
}
