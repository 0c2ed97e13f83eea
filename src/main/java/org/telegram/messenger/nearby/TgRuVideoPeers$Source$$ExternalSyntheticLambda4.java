/*
 * Captures one Source and forwards each received JSONObject, with that Source first, to a static
 * handler on Source, so the handler can run as a Consumer callback.
 */
package org.telegram.messenger.nearby;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

import org.json.JSONObject;

public final /* synthetic */ class TgRuVideoPeers$Source$$ExternalSyntheticLambda4 implements Consumer {
    public final /* synthetic */ TgRuVideoPeers.Source f$0;

    public /* synthetic */ TgRuVideoPeers$Source$$ExternalSyntheticLambda4(TgRuVideoPeers.Source source) {
        this.f$0 = source;
    }

    @Override // java.util.function.Consumer
    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // Casts to JSONObject before the call; any other argument type throws ClassCastException.
        TgRuVideoPeers.Source.$r8$lambda$vOfFfpXvLuvnoY06rKM_PQPRaf4(this.f$0, (JSONObject) obj);
    }
}
