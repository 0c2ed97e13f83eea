/*
 * Holds an AllChatsActivity and an Entry captured at construction and passes them, with each
 * accepted View, to a separate static AllChatsActivity helper.
 */
package org.telegram.ui;

import android.view.View;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

public final class AllChatsEntryConsumerTwo implements Consumer {
    public final AllChatsActivity f$0;
    public final AllChatsActivity.Entry f$1;

    public AllChatsEntryConsumerTwo(AllChatsActivity allChatsActivity, AllChatsActivity.Entry entry) {
        this.f$0 = allChatsActivity;
        this.f$1 = entry;
    }

    @Override
    public final void accept(Object obj) {
        // The pair in f$0 and f$1 never changes after construction, and a non-View argument throws
        // ClassCastException before the helper runs.
        AllChatsActivity.$r8$lambda$GisIOmU08iCIKMRjrurPNoiEmwU(this.f$0, this.f$1, (View) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
