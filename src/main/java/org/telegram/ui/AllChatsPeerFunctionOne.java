/*
 * Maps each NearbyInbox.Peer to the value returned by a static AllChatsActivity helper, which also
 * receives the activity stored in f$0 at construction.
 */
package org.telegram.ui;

import j$.util.function.Function$_CC;

import java.util.function.Function;

import org.telegram.messenger.nearby.NearbyInbox;

public final class AllChatsPeerFunctionOne implements Function {
    public final AllChatsActivity f$0;

    public AllChatsPeerFunctionOne(AllChatsActivity allChatsActivity) {
        this.f$0 = allChatsActivity;
    }

    @Override
    public final Object apply(Object obj) {
        // The helper's result is returned unchanged, and a non-Peer argument throws
        // ClassCastException before the helper is called.
        return AllChatsActivity.$r8$lambda$7vJOkqwtj42087rBzVKqQfzBNVE(this.f$0, (NearbyInbox.Peer) obj);
    }

    /**
     * Chaining with andThen or compose is built by shared default implementations.
     */
    public Function andThen(Function function) {
        return Function$_CC.$default$andThen(this, function);
    }

    public Function compose(Function function) {
        return Function$_CC.$default$compose(this, function);
    }
}
