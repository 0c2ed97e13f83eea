/*
 * Pairs a TgRuVideoPeers.Connection with a text value captured when built and, whenever a
 * JSONObject arrives, forwards connection, text and object in that order to a static handler on
 * Connection.
 */
package org.telegram.messenger.nearby;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

import org.json.JSONObject;

public final /* synthetic */ class TgRuVideoPeers$Connection$$ExternalSyntheticLambda1 implements Consumer {
    public final /* synthetic */ TgRuVideoPeers.Connection f$0;
    /**
     * Captured once; every accept call reuses this same string.
     */
    public final /* synthetic */ String f$1;

    public /* synthetic */ TgRuVideoPeers$Connection$$ExternalSyntheticLambda1(TgRuVideoPeers.Connection connection,
            String text) {
        this.f$0 = connection;
        this.f$1 = text;
    }

    @Override // java.util.function.Consumer
    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        TgRuVideoPeers.Connection.$r8$lambda$xD864mrGfl4o2CNAjcgUSeXtJww(this.f$0, this.f$1, (JSONObject) obj);
    }
}
