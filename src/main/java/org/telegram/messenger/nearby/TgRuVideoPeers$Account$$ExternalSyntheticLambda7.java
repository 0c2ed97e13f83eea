/*
 * Binds an Account and a TgRuVideoInventory.Record when built, then forwards each received
 * JSONObject together with both of them to a static handler on Account, so the handler gets the
 * record alongside each object.
 */
package org.telegram.messenger.nearby;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

import org.json.JSONObject;

public final /* synthetic */ class TgRuVideoPeers$Account$$ExternalSyntheticLambda7 implements Consumer {
    public final /* synthetic */ TgRuVideoPeers.Account f$0;
    /**
     * Set once in the constructor; the same record reaches every call of accept.
     */
    public final /* synthetic */ TgRuVideoInventory.Record f$1;

    public /* synthetic */ TgRuVideoPeers$Account$$ExternalSyntheticLambda7(TgRuVideoPeers.Account account,
            TgRuVideoInventory.Record record) {
        this.f$0 = account;
        this.f$1 = record;
    }

    @Override // java.util.function.Consumer
    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        TgRuVideoPeers.Account.$r8$lambda$_5HOu1zgsE0g4NGrKuh7FK_hVI8(this.f$0, this.f$1, (JSONObject) obj);
    }
}
