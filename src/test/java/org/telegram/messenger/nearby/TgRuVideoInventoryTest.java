/*
 * Checks the local store of video sources. A record put without a ticket is returned by due until
 * it is put again registered. After that, byTicket finds it and its refresh time falls twelve
 * hours after the registering put. retryAfter with a negative delay makes it due again.
 */
package org.telegram.messenger.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local sources: due until registered, found by ticket, refreshed 12 h after registering. */
@RunWith(RobolectricTestRunner.class)
public class TgRuVideoInventoryTest {
    /**
     * 43,200,000 ms, the offset the refresh time is checked against below.
     */
    private static final long TWELVE_HOURS = 12L * 60 * 60 * 1000;

    @Test
    public void sourceIsDueUntilRegisteredAndFoundByItsTicketUntilTheRefresh() {
        Context context = RuntimeEnvironment.getApplication();
        TgRuVideoInventory inventory = new TgRuVideoInventory(context, new File(context.getCacheDir(), "sources.db"));
        // The first field scopes every lookup: due(8) and byTicket(8, "t-1") find nothing for this
        // record. The empty ticket is what a registered copy replaces.
        TgRuVideoInventory.Record loaded = new TgRuVideoInventory.Record(7, 100, 777, 12, 5000, "/video/1_100.mp4", "", 0);
        inventory.put(loaded);
        assertEquals(100, inventory.due(7).document);
        assertNull(inventory.due(8));

        long before = System.currentTimeMillis();
        // The registered copy replaces the first record instead of adding a second one, so due(7)
        // no longer returns it. The refresh time is bracketed by clock reads taken just before and
        // after this put.
        inventory.put(loaded.registered("t-1"));
        long after = System.currentTimeMillis();
        assertNull(inventory.due(7));
        TgRuVideoInventory.Record stored = inventory.byTicket(7, "t-1");
        assertEquals("/video/1_100.mp4", stored.path);
        assertEquals(777, stored.channel);
        assertEquals(12, stored.message);
        assertTrue(stored.refresh >= before + TWELVE_HOURS && stored.refresh <= after + TWELVE_HOURS);
        assertNull(inventory.byTicket(8, "t-1"));

        // A negative retry delay makes the stored record due again, and it keeps its ticket.
        inventory.put(stored.retryAfter(-1));
        assertEquals("t-1", inventory.due(7).ticket);
        inventory.close();
    }
}
