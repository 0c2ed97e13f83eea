/*
 * Wraps a static handler on NearbyMeshActivity as a Consumer bound to one activity. accept casts
 * each value to GroupChatSource.Entry and passes it on with the activity, so any other type throws
 * ClassCastException.
 */
package org.telegram.ui;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

import org.telegram.ui.Components.GroupChatSource;

public final class NearbyMeshActivity$$ExternalSyntheticLambda10 implements Consumer {
    public final NearbyMeshActivity f$0;

    public NearbyMeshActivity$$ExternalSyntheticLambda10(NearbyMeshActivity nearbyMeshActivity) {
        this.f$0 = nearbyMeshActivity;
    }

    public final void accept(Object obj) {
        NearbyMeshActivity.$r8$lambda$DIcWb7uNPRb0oKydhQj5GCePkj0(this.f$0, (GroupChatSource.Entry) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
