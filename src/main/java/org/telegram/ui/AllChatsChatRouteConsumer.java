/*
 * Forwards each accepted item, cast to LinkedContactUI.ChatRoute, to a static AllChatsActivity
 * helper together with the activity stored in f$0 at construction.
 */
package org.telegram.ui;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

import org.telegram.ui.Components.LinkedContactUI;

public final class AllChatsChatRouteConsumer implements Consumer {
    public final AllChatsActivity f$0;

    public AllChatsChatRouteConsumer(AllChatsActivity allChatsActivity) {
        this.f$0 = allChatsActivity;
    }

    @Override
    public final void accept(Object obj) {
        // An argument of any other type fails here with ClassCastException, and null passes the
        // cast unchanged to the helper.
        AllChatsActivity.$r8$lambda$JpHRjqfixproweNOzXm7qVbr0fg(this.f$0, (LinkedContactUI.ChatRoute) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
