/*
 * Captures a Source and a boolean flag, then forwards each JSONObject together with both to a
 * static handler on Source, so one handler can serve either setting of the flag.
 */
package org.telegram.messenger.nearby;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

import org.json.JSONObject;

public final /* synthetic */ class TgRuVideoPeers$Source$$ExternalSyntheticLambda1 implements Consumer {
    public final /* synthetic */ TgRuVideoPeers.Source f$0;
    /**
     * Fixed when the consumer is built; it cannot change between calls.
     */
    public final /* synthetic */ boolean f$1;

    public /* synthetic */ TgRuVideoPeers$Source$$ExternalSyntheticLambda1(TgRuVideoPeers.Source source, boolean flag) {
        this.f$0 = source;
        this.f$1 = flag;
    }

    @Override // java.util.function.Consumer
    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        TgRuVideoPeers.Source.$r8$lambda$CV6qGapP3_T8pnZV_8oOY3HUtWo(this.f$0, this.f$1, (JSONObject) obj);
    }
}
