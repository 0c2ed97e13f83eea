/*
 * Merges participants into one entry per person: the key is the account identity when the function
 * gives a non-empty one, otherwise the radio id. Keys keep the order in which they first appear,
 * and for each key prefer picks which participant to keep.
 */
package org.telegram.messenger.nearby;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public abstract class NearbyPeople {
    public static List<MeshParticipant> project(List<MeshParticipant> participants, Function<MeshParticipant, String> account) {
        Map result = new LinkedHashMap();
        for (Object object : participants) {
            MeshParticipant participant = (MeshParticipant) object;
            String identity = account.apply(participant);
            String key = identity != null && !identity.isEmpty() ?
                    "account:" + identity : "radio:" + participant.id;
            MeshParticipant previous = (MeshParticipant) result.get(key);
            if (previous == null || prefer(participant, previous)) {
                result.put(key, participant);
            }
        }
        return new ArrayList(result.values());
    }

    /**
     * Order is direct first, then private messaging, then the higher directCallVersion, then the
     * smaller id. For example, two non-direct private participants with versions 2 and 3 keep
     * version 3. With equal ids the previous one stays.
     */
    private static boolean prefer(MeshParticipant first, MeshParticipant second) {
        if (first.direct != second.direct) {
            return first.direct;
        }
        if (first.privateMessaging != second.privateMessaging) {
            return first.privateMessaging;
        }
        if (first.directCallVersion != second.directCallVersion) {
            return first.directCallVersion > second.directCallVersion;
        }
        return first.id.compareTo(second.id) < 0;
    }
}
