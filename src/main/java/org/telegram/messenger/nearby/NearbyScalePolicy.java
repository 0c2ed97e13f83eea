/*
 * Scales presence timing, leases and copy budgets with the number of known participants, in three
 * tiers split at 256 and 2048.
 */
package org.telegram.messenger.nearby;

abstract class NearbyScalePolicy {
    static long presenceInterval(int knownParticipants) {
        if (knownParticipants >= 2_048) return 180_000L;
        if (knownParticipants >= 256) return 60_000L;
        return 30_000L;
    }

    static long presenceLease(int knownParticipants) {
        if (knownParticipants >= 2_048) return 720_000L;
        if (knownParticipants >= 256) return 240_000L;
        return 90_000L;
    }

    /**
     * The remaining message lifetime, clamped to between 0 and 720000 ms, which is the largest
     * presence lease.
     */
    static long receivedLease(MeshMessage message, long nowMillis) {
        return Math.max(0L, Math.min(720_000L, message.expires - nowMillis));
    }

    /**
     * Presence is due when the tier's lease differs from the one last announced, or when the
     * tier's interval has passed.
     */
    static boolean presenceDue(int knownParticipants, long previousLeaseMillis, long elapsedMillis) {
        return previousLeaseMillis != presenceLease(knownParticipants) ||
                elapsedMillis >= presenceInterval(knownParticipants);
    }

    static int verifiedCopies(int knownParticipants, int factor) {
        int participants = Math.max(1, knownParticipants);
        // Integer division comes first. 300 participants at a 60000 ms interval give 5, and with
        // factor 2 the result is 5 * 2 * 4 + 640 = 680; zero participants count as one and give
        // 640.
        long copiesPerParticipant =
                (participants * 1_000L / presenceInterval(knownParticipants)) *
                Math.max(1, factor) * 4L + 640L;
        return (int) Math.min(16_384L, copiesPerParticipant);
    }

    static long publishDelay(int knownParticipants) {
        if (knownParticipants >= 2_048) return 500L;
        if (knownParticipants >= 256) return 250L;
        return 100L;
    }
}
