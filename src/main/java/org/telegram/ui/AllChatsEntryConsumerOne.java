/*
 * Binds an AllChatsActivity and one of its Entry values at construction, then hands each accepted
 * View, together with both, to a static AllChatsActivity helper.
 */
package org.telegram.ui;

import android.view.View;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

public final class AllChatsEntryConsumerOne implements Consumer {
    public final AllChatsActivity f$0;
    public final AllChatsActivity.Entry f$1;

    public AllChatsEntryConsumerOne(AllChatsActivity allChatsActivity, AllChatsActivity.Entry entry) {
        this.f$0 = allChatsActivity;
        this.f$1 = entry;
    }

    @Override
    public final void accept(Object obj) {
        // Both fields are final, so every accept call reuses the same activity and Entry pair, and
        // a non-View argument throws ClassCastException.
        AllChatsActivity.$r8$lambda$g0OBUANAHE_iiPkuhmuQ3wE64mU(this.f$0, this.f$1, (View) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
