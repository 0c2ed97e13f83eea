/*
 * Binds a Source, a long value and an int index, and for each JSONObject calls a static handler on
 * Source with source, value, index and the object, in that order.
 */
package org.telegram.messenger.nearby;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

import org.json.JSONObject;

public final /* synthetic */ class TgRuVideoPeers$Source$$ExternalSyntheticLambda2 implements Consumer {
    public final /* synthetic */ TgRuVideoPeers.Source f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ int f$2;

    public /* synthetic */ TgRuVideoPeers$Source$$ExternalSyntheticLambda2(TgRuVideoPeers.Source source, long value,
            int index) {
        this.f$0 = source;
        // The long and the int are copied as primitives at construction, so later changes to the
        // caller's variables never reach the handler.
        this.f$1 = value;
        this.f$2 = index;
    }

    @Override // java.util.function.Consumer
    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        TgRuVideoPeers.Source.$r8$lambda$qJ_ci9rXDEE_IGAEeI0j0lXitXw(this.f$0, this.f$1, this.f$2, (JSONObject) obj);
    }
}
