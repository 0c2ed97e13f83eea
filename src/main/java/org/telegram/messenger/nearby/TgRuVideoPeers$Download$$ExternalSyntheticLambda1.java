/*
 * Binds a Download, a Connection, an index, an offset, a fraction and a follow-up Consumer, then
 * feeds each received byte array to a static handler on Download together with all six values, so
 * the handler sees the bytes alongside the state that held when this callback was created.
 */
package org.telegram.messenger.nearby;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

public final /* synthetic */ class TgRuVideoPeers$Download$$ExternalSyntheticLambda1 implements Consumer {
    public final /* synthetic */ TgRuVideoPeers.Download f$0;
    public final /* synthetic */ TgRuVideoPeers.Connection f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ double f$4;
    /**
     * Passed through unchanged as the sixth argument; this adapter never calls it itself.
     */
    public final /* synthetic */ Consumer f$5;

    public /* synthetic */ TgRuVideoPeers$Download$$ExternalSyntheticLambda1(TgRuVideoPeers.Download download,
            TgRuVideoPeers.Connection connection, int index, long offset, double fraction, Consumer consumer) {
        this.f$0 = download;
        this.f$1 = connection;
        this.f$2 = index;
        this.f$3 = offset;
        this.f$4 = fraction;
        this.f$5 = consumer;
    }

    @Override // java.util.function.Consumer
    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        TgRuVideoPeers.Download.$r8$lambda$9n1aOAmzObkUovNWzQhU1VjrTUk(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, (byte[]) obj);
    }
}
