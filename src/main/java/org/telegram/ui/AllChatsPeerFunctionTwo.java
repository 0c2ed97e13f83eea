/*
 * Turns each NearbyInbox.Peer into a result from a separate static AllChatsActivity helper, called
 * with the activity captured at construction.
 */
package org.telegram.ui;

import j$.util.function.Function$_CC;

import java.util.function.Function;

import org.telegram.messenger.nearby.NearbyInbox;

public final class AllChatsPeerFunctionTwo implements Function {
    public final AllChatsActivity f$0;

    public AllChatsPeerFunctionTwo(AllChatsActivity allChatsActivity) {
        this.f$0 = allChatsActivity;
    }

    @Override
    public final Object apply(Object obj) {
        // The cast to Peer throws ClassCastException for other types, and the helper's value is
        // passed back as is.
        return AllChatsActivity.$r8$lambda$zzzAmSldPjzgUjgG3YPWVJQZxAg(this.f$0, (NearbyInbox.Peer) obj);
    }

    /**
     * The andThen and compose methods delegate to shared default implementations.
     */
    public Function andThen(Function function) {
        return Function$_CC.$default$andThen(this, function);
    }

    public Function compose(Function function) {
        return Function$_CC.$default$compose(this, function);
    }
}
