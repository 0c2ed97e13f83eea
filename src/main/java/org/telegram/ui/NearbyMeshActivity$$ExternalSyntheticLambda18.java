/*
 * A Consumer bound to one NearbyMeshActivity. accept casts each value to List and hands it, with
 * the activity, to a static handler on that class; andThen uses the shared default composition.
 */
package org.telegram.ui;

import j$.util.function.Consumer$_CC;

import java.util.List;
import java.util.function.Consumer;

public final class NearbyMeshActivity$$ExternalSyntheticLambda18 implements Consumer {
    public final NearbyMeshActivity f$0;

    public NearbyMeshActivity$$ExternalSyntheticLambda18(NearbyMeshActivity nearbyMeshActivity) {
        this.f$0 = nearbyMeshActivity;
    }

    public final void accept(Object obj) {
        NearbyMeshActivity.$r8$lambda$4R99UXPZDsFqRoCZ0IIvmaem7nw(this.f$0, (List) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
