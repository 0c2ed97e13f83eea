/*
 * Checks NearbyLanTopology.select over random meshes of 2 to 120 distinct 16-hex-digit ids. Each
 * node's chosen peers must leave out the node itself and number at most four. Every peer a node
 * names must name it back. The links together must form one connected graph.
 */
package org.telegram.messenger.nearby;

import static org.junit.Assert.*;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

public class NearbyLanTopologyTest {
    @Test
    public void everyMeshStaysConnectedWithFewLinksANode() {
        // A fixed seed makes the ids, and so any failure, the same on every run.
        Random random = new Random(3);
        for (int n = 2; n <= 120; n++) {
            Set<String> ids = new HashSet<>();
            while (ids.size() < n) ids.add(String.format(Locale.ROOT, "%016x", random.nextLong()));
            Map<String, Set<String>> links = new HashMap<>();
            for (String id : ids) {
                Set<String> selected = NearbyLanTopology.select(id, ids);
                assertFalse(selected.contains(id));
                assertTrue("degree " + selected.size() + " at n=" + n, selected.size() <= 4);
                links.put(id, selected);
            }
            // A link counts only if both ends select each other, so every selection is checked
            // from the far side.
            for (Map.Entry<String, Set<String>> entry : links.entrySet()) {
                for (String peer : entry.getValue()) {
                    assertTrue("both ends want a link", links.get(peer).contains(entry.getKey()));
                }
            }
            // Breadth-first walk from any one node. reached.add returns false on a repeat visit,
            // so each node's links are queued only once.
            Set<String> reached = new HashSet<>();
            ArrayDeque<String> queue = new ArrayDeque<>();
            queue.add(ids.iterator().next());
            while (!queue.isEmpty()) {
                String id = queue.poll();
                if (reached.add(id)) queue.addAll(links.get(id));
            }
            assertEquals("connected at n=" + n, n, reached.size());
        }
    }
}
