/*
 * Captures one TgRuVideoPeers.Account and, for each JSONObject it receives, hands the account and
 * the object to a static handler on Account, so that handler can run as a Consumer callback.
 */
package org.telegram.messenger.nearby;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

import org.json.JSONObject;

public final /* synthetic */ class TgRuVideoPeers$Account$$ExternalSyntheticLambda1 implements Consumer {
    public final /* synthetic */ TgRuVideoPeers.Account f$0;

    public /* synthetic */ TgRuVideoPeers$Account$$ExternalSyntheticLambda1(TgRuVideoPeers.Account account) {
        this.f$0 = account;
    }

    @Override // java.util.function.Consumer
    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // The captured account goes first, ahead of the received object, which is cast to
        // JSONObject.
        TgRuVideoPeers.Account.$r8$lambda$eiPCcMYVQ7qZl7npBTSPlqhWKSA(this.f$0, (JSONObject) obj);
    }
}
