/*
 * Unit tests drive one NearbyLanDiscovery table, owned by SELF, with explicit millisecond clocks.
 * observe records an announcement, ready and nextAttempt say when a dial is due, attempting and
 * finished bracket a dial, and disconnected reports a dropped link. The table's memory is charged
 * to a 1 MiB budget, so expiry shows as bytes coming back.
 */
package org.telegram.messenger.nearby;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.util.List;

import org.junit.Test;

public class NearbyLanDiscoveryTest {
    private static final String SELF = "1111111111111111", PEER = "2222222222222222";
    private final NearbyMemoryBudget budget = new NearbyMemoryBudget(1 << 20);
    /**
     * Each byte the table takes goes through tryAcquire on the shared budget, which is how the
     * expiry test watches usedBytes rise and fall back to zero.
     */
    private final NearbyLanDiscovery table = new NearbyLanDiscovery(SELF, 64 * 1024,
            bytes -> budget.tryAcquire(bytes, NearbyMemoryBudget.Category.GENERAL));

    /**
     * Returns the first candidate that ready offers at now, with a filter that admits every
     * candidate, or null when none is due.
     */
    private NearbyLanDiscovery.Candidate due(long now) {
        List<NearbyLanDiscovery.Candidate> ready = table.ready(now, c -> true);
        return ready.isEmpty() ? null : ready.get(0);
    }

    @Test
    public void failedDialsBackOffAndAFreshAddressStartsOver() throws Exception {
        InetAddress first = InetAddress.getByName("10.0.0.2");
        table.observe(PEER, first, 4000, true, true, false, 5_000, 0);
        NearbyLanDiscovery.Candidate candidate = due(0);
        assertNotNull(candidate);
        table.attempting(candidate);
        assertNull("a dial in flight is not offered twice", due(0));
        // The first failure at 0 makes the next dial due at 1 000, so 999 is refused. The second
        // failure at 1 000 doubles the wait to 2 000, giving 3 000.
        table.finished(candidate, false, 0);
        assertNull(due(999));
        assertNotNull(due(1_000));
        table.attempting(candidate);
        table.finished(candidate, false, 1_000);
        assertEquals(3_000, table.nextAttempt(1_000, c -> true));
        // A link that drops within 10 s backs off as a failure would.
        table.disconnected(PEER, 2_000, 3_000);
        // The link lived from 2 000 to 3 000, and the wait doubles again to 4 000, so the next
        // dial falls at 7 000.
        assertEquals(7_000, table.nextAttempt(3_000, c -> true));

        // A new address at 3 500 is due at once, despite the back-off on the old one.
        table.observe(PEER, InetAddress.getByName("10.0.0.3"), 4000, true, true, false, 5_000, 3_500);
        assertEquals("10.0.0.3", due(3_500).address.getHostAddress());
    }

    @Test
    public void aDialFailingAfterARepeatedAnnouncementStillBacksOff() throws Exception {
        table.observe(PEER, InetAddress.getByName("10.0.0.2"), 4000, true, true, false, 5_000, 0);
        NearbyLanDiscovery.Candidate candidate = due(0);
        table.attempting(candidate);
        // The peer announces itself again, unchanged, while the dial is under way.
        table.observe(PEER, InetAddress.getByName("10.0.0.2"), 4000, true, true, false, 5_000, 500);
        // The failure at 500 still counts, so the retry lands at 1 500, not 1 000.
        table.finished(candidate, false, 500);
        assertNull(due(1_000));
        assertNotNull(due(1_500));
    }

    @Test
    public void silentPeersExpireAndReturnTheirBytes() throws Exception {
        table.observe(PEER, InetAddress.getByName("10.0.0.2"), 4000, true, true, true, 5_000, 0);
        long revision = table.topologyRevision(0);
        assertTrue(table.requestedIdentities().contains(PEER));
        assertTrue(budget.snapshot().usedBytes > 0);
        // With 5 000 passed to observe, the peer lasts through 14 999 and drops at 15 000, three
        // intervals on. Its departure changes the revision and releases its bytes.
        assertEquals(revision, table.topologyRevision(14_999));
        assertNotEquals(revision, table.topologyRevision(15_000));
        assertNull(due(15_000));
        assertEquals(0, budget.snapshot().usedBytes);
    }

    @Test
    public void exactlyOneSideDials() {
        // SELF sorts below PEER, so only SELF dials when both offer to; a peer that does not dial
        // is dialed either way.
        assertTrue(NearbyLanDiscovery.shouldDial(SELF, PEER, true));
        assertFalse(NearbyLanDiscovery.shouldDial(PEER, SELF, true));
        assertTrue("a peer that never dials is dialed", NearbyLanDiscovery.shouldDial(PEER, SELF, false));
    }

    @Test
    public void subnetMatchesPrefixBitsOnly() throws Exception {
        NearbyLanDiscovery.Subnet subnet = new NearbyLanDiscovery.Subnet(
                InetAddress.getByName("192.168.4.17"), 22);
        assertTrue(subnet.contains(InetAddress.getByName("192.168.7.200")));
        assertFalse(subnet.contains(InetAddress.getByName("192.168.8.1")));
        assertFalse(subnet.contains(InetAddress.getByName("::1")));
    }
}
