/*
 * A Consumer that captures one NearbyMeshActivity and a long value. accept casts its input to
 * Boolean and passes all three to a static handler on the activity class.
 */
package org.telegram.ui;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

public final class NearbyMeshActivity$$ExternalSyntheticLambda40 implements Consumer {
    public final NearbyMeshActivity f$0;
    public final long f$1;

    public NearbyMeshActivity$$ExternalSyntheticLambda40(NearbyMeshActivity nearbyMeshActivity, long value) {
        this.f$0 = nearbyMeshActivity;
        this.f$1 = value;
    }

    public final void accept(Object obj) {
        NearbyMeshActivity.$r8$lambda$PZo0DiHNssqfQpLZnB_47uXdUK8(this.f$0, this.f$1, (Boolean) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
