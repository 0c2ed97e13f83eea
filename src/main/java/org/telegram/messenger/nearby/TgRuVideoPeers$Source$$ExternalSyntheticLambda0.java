/*
 * Stateless Consumer that forwards each JSONObject to a static handler on TgRuVideoPeers.Source;
 * andThen uses the default from Consumer$_CC.
 */
package org.telegram.messenger.nearby;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

import org.json.JSONObject;

public final /* synthetic */ class TgRuVideoPeers$Source$$ExternalSyntheticLambda0 implements Consumer {
    @Override // java.util.function.Consumer
    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // Any argument that is not a JSONObject fails the cast with ClassCastException.
        TgRuVideoPeers.Source.$r8$lambda$Wf15hO9NKfnfW3e90pz6EC6jeVA((JSONObject) obj);
    }
}
