package org.telegram.messenger.nearby;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks the public group-call room every peer converges on. The answer depends only on the set of
 * named rooms, so peers that see the same rooms agree.
 */
public final class GroupCallRoom {
    private GroupCallRoom() {
    }

    /**
     * The room named most often wins, with desired counted once and empty ids ignored; ties go to
     * the smallest id. Returns desired when nobody else names a room, and "" when there is none.
     */
    public static String select(String desired, List<String> rooms) {
        String own = desired == null ? "" : desired;
        Map<String, Integer> counts = new HashMap<>();
        if (rooms != null) for (String room : rooms) if (room != null && !room.isEmpty()) counts.merge(room, 1, Integer::sum);
        if (counts.isEmpty()) return own;
        if (!own.isEmpty()) counts.merge(own, 1, Integer::sum);
        String best = "";
        int most = 0;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            int count = entry.getValue();
            if (count > most || count == most && entry.getKey().compareTo(best) < 0) {
                best = entry.getKey();
                most = count;
            }
        }
        return best;
    }
}
