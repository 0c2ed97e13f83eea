/*
 * Stateless Consumer that passes each JSONObject straight to a static handler on Account; it holds
 * no fields, so one instance can serve any number of calls.
 */
package org.telegram.messenger.nearby;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

import org.json.JSONObject;

public final /* synthetic */ class TgRuVideoPeers$Account$$ExternalSyntheticLambda8 implements Consumer {
    @Override // java.util.function.Consumer
    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        TgRuVideoPeers.Account.$r8$lambda$a5cxqblTJH7UJQLjNJ_RKXucPK0((JSONObject) obj);
    }
}
