/*
 * Checks an 8,000-byte budget shared by several categories. Each category has its own ceiling, and
 * all categories draw on one total. An observer wakes once returned bytes cover the amount it
 * asked for. A ticket's charge can move from GENERAL to EXECUTION for drain startup and move back.
 */
package org.telegram.messenger.nearby;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class NearbyMemoryBudgetTest {
    /**
     * JUnit makes a fresh instance for each test method, so every test starts with an empty
     * budget.
     */
    private final NearbyMemoryBudget budget = new NearbyMemoryBudget(8_000);

    @Test
    public void refusesOverCategoryCeilingAndWakesWhenBytesReturn() {
        // CONTROL may hold 1/8 of 8,000 bytes.
        NearbyMemoryBudget.Ticket held = budget.tryAcquire(900, NearbyMemoryBudget.Category.CONTROL);
        assertNotNull(held);
        // 900 + 200 = 1,100 exceeds the 1,000-byte CONTROL ceiling, so this acquire is refused and
        // 100 bytes stay free.
        assertNull(budget.tryAcquire(200, NearbyMemoryBudget.Category.CONTROL));
        assertEquals(100, budget.availableBytes(NearbyMemoryBudget.Category.CONTROL));

        AtomicInteger wakes = new AtomicInteger();
        // The observer waits until 200 CONTROL bytes are free, more than the 100 free now.
        NearbyMemoryBudget.Observer observer = budget.onAvailable(
                NearbyMemoryBudget.Category.CONTROL, 200, wakes::incrementAndGet, null);
        NearbyMemoryBudget.Ticket small = budget.tryAcquire(50, NearbyMemoryBudget.Category.CONTROL);
        small.close();
        assertEquals("50 bytes back leave only 100 free", 0, wakes.get());
        held.close();
        // A second close must neither return the 900 bytes again nor wake the observer a second
        // time.
        held.close();
        assertEquals(1, wakes.get());
        assertNotNull(budget.tryAcquire(200, NearbyMemoryBudget.Category.CONTROL));
        observer.close();
        // Once the observer is closed, freeing bytes no longer calls it, so the count stays at 1.
        budget.tryAcquire(1, NearbyMemoryBudget.Category.CONTROL).close();
        assertEquals(1, wakes.get());
    }

    @Test
    public void categoriesShareOneCapacity() {
        // GENERAL (5,000) and EXECUTION (2,000) fit; REALTIME then meets the 8,000 total.
        assertNotNull(budget.tryAcquire(5_000, NearbyMemoryBudget.Category.GENERAL));
        assertNotNull(budget.tryAcquire(2_000, NearbyMemoryBudget.Category.EXECUTION));
        assertNull(budget.tryAcquire(1_001, NearbyMemoryBudget.Category.REALTIME));
        assertNotNull(budget.tryAcquire(1_000, NearbyMemoryBudget.Category.REALTIME));
        assertEquals(8_000, budget.snapshot().usedBytes);
    }

    @Test
    public void drainStartupMovesChargeAndReturnsOnlyWhenItFits() {
        NearbyMemoryBudget.Ticket worker = budget.tryAcquire(1_500, NearbyMemoryBudget.Category.GENERAL);
        assertTrue(budget.tryAdmitDrainStartup(worker));
        // The 1,500 bytes now count against EXECUTION, leaving 2,000 − 1,500 = 500 there.
        assertEquals(500, budget.availableBytes(NearbyMemoryBudget.Category.EXECUTION));
        NearbyMemoryBudget.Ticket general = budget.tryAcquire(4_000, NearbyMemoryBudget.Category.GENERAL);
        // With 4,000 GENERAL bytes held, moving the 1,500 back would put 5,500 in GENERAL, which
        // must be refused; the ticket stays charged to EXECUTION.
        assertFalse(budget.tryReturnDrainStartup(worker));
        general.close();
        assertTrue(budget.tryReturnDrainStartup(worker));
        worker.close();
        // Closing the moved ticket releases its bytes from whichever category holds them, so usage
        // falls to zero.
        assertEquals(0, budget.snapshot().usedBytes);
    }
}
