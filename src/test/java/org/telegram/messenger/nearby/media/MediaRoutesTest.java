/*
 * Exercises the route table. Adverts from neighbours and probe replies teach paths, the cheaper
 * route is chosen, and a failed sample on a link moves the choice to the other neighbour. Pruning
 * and clearing then empty the table. The MediaResources here counts credits, so the test can check
 * that clear gives back every credit it acquired.
 */
package org.telegram.messenger.nearby.media;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** Routes learned from adverts and probes, chosen by cost, and moved away from a failing link. */
public class MediaRoutesTest {
    private static final String SELF = "0000000000000000", A = "aaaaaaaaaaaaaaaa", B = "bbbbbbbbbbbbbbbb";
    private static final String X = "cccccccccccccccc", D = "dddddddddddddddd", E = "eeeeeeeeeeeeeeee";
    private int held;
    /**
     * tryAcquire always succeeds and raises held. A credit's close lowers held only once, however
     * often it is called.
     */
    private final MediaResources resources = new MediaResources() {
        @Override
        public Buffer tryCopy(byte[] data) {
            return null;
        }

        @Override
        public Credit tryAcquire(long bytes) {
            held++;
            boolean[] closed = new boolean[1];
            return () -> {
                if (!closed[0]) held--;
                closed[0] = true;
            };
        }
    };

    private static MediaRoutes.Path path(double cost, String... nodes) {
        return new MediaRoutes.Path(Arrays.asList(nodes), cost);
    }

    @Test
    public void advertisedRouteIsChosenUntilItsLinkFails() {
        MediaRoutes routes = new MediaRoutes(resources);
        routes.neighbours(SELF, new HashSet<>(Arrays.asList(A, B)));
        // Neighbours alone give no route to D until an advert or probe teaches one.
        assertNull(routes.choose(D, null, 1_000, 0));
        // A's advert teaches new routes and so returns true. B's advert reaches D through X at
        // cost 30.
        assertTrue(routes.advertise(A, true, Map.of(A, path(0, A), D, path(10, A, D)), 0));
        assertTrue(routes.advertise(B, true, Map.of(D, path(30, B, X, D)), 0));
        assertFalse("the same advert again teaches nothing new",
                routes.advertise(B, true, Map.of(D, path(30, B, X, D)), 1));

        MediaRoutes.Path best = routes.path(D, null, 10);
        assertEquals(Arrays.asList(SELF, A, D), best.nodes);
        // The path through A costs 50 here, above A's advertised 10, and still wins over the route
        // through B.
        assertEquals(50, best.cost, 1e-9);
        assertEquals(A, routes.choose(D, null, 1_000, 10));
        // Excluding A as the previous hop leaves B as the next hop.
        assertEquals("never back to the peer it came from", B, routes.choose(D, A, 1_000, 10));
        Map<String, Set<String>> hops = routes.nextHopSnapshot(10);
        assertEquals(new HashSet<>(Arrays.asList(A, B)), hops.get(D));
        // With no change between times 10 and 11, the same map object is returned.
        assertSame(hops, routes.nextHopSnapshot(11));

        // A failed sample on A's link makes B's longer route the choice.
        routes.sample(A, 1_000, 40, false);
        assertEquals(B, routes.choose(D, null, 1_000, 20));
        assertEquals(Arrays.asList(SELF, B, X, D), routes.path(D, null, 20).nodes);

        // A probe reply teaches a path to E through B alone; excluding B leaves none.
        assertTrue(routes.learn(B, E, path(5, B, E), 20));
        // Refused because the path passes through SELF.
        assertFalse("a path through this node is refused", routes.learn(A, E, path(5, A, SELF, E), 20));
        assertEquals(B, routes.choose(E, null, 100, 20));
        assertNull(routes.path(E, B, 20));
        // A predicate that keeps nothing drops the learned route to E.
        routes.retainLearned((peer, destination) -> false);
        assertNull(routes.choose(E, null, 100, 20));

        // At 20,000 ms the adverts from times 0 and 1 are pruned, leaving no route to D.
        routes.prune(20_000);
        assertNull(routes.path(D, null, 20_000));
        assertTrue(routes.candidateVisits() > 0);
        routes.clear();
        // clear released every credit taken while the routes were held.
        assertEquals(0, held);
        assertEquals(Collections.emptyMap(), routes.nextHopSnapshot(20_000));
    }
}
