/*
 * Runs NearbyLanNamespace in a child JVM inside a fresh network namespace and checks the key=value
 * report it prints. The child's stdout and stderr go to a temp log, which is read back once the
 * process ends or is killed after 120 seconds. Lines starting with "lan " become a map that the
 * assertions compare. They cover discovery, one link each way, ordered records, bulk transfer,
 * datagram filtering and the want-list dial rule.
 */
package org.telegram.messenger.nearby;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Two LAN transports meet in a network namespace of their own (as root: {@code unshare -n} and a
 * veth pair with 10.77.0.1 and 10.77.0.2), where the binding's refusal of loopback doesn't stop
 * them and nothing reaches this machine's own addresses. {@link NearbyLanNamespace} runs there in
 * a child JVM and prints what it saw.
 */
public class NearbyLanTransportTest {
    private static final String NAMESPACE = "set -e; PATH=$PATH:/usr/sbin:/sbin; ip link set lo up; "
            + "ip link add nbA type veth peer name nbB; ip addr add 10.77.0.1/24 dev nbA; "
            + "ip addr add 10.77.0.2/24 dev nbB; ip addr add 10.77.0.3/24 dev nbB; "
            + "ip link set nbA up; ip link set nbB up; exec \"$@\"";

    @Test
    public void twoTransportsMeetLinkOnceAndMoveRecordsAndBulk() throws Exception {
        // C1 alone halves the child's Robolectric start, which is most of its run.
        List<String> command = new ArrayList<>(List.of("unshare", "-n", "sh", "-c", NAMESPACE, "sh",
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-XX:TieredStopAtLevel=1", "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path")));
        // Robolectric system properties of this JVM are passed on, so the child's Robolectric runs
        // with the same settings.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("robolectric.")) command.add("-D" + name + "=" + System.getProperty(name));
        }
        // The main class comes last, after every JVM option.
        command.add(NearbyLanNamespace.class.getName());
        File log = File.createTempFile("nearby-lan", ".log");
        String output;
        boolean finished;
        int exit;
        try {
            // Output goes to a file rather than a pipe, so the child cannot stall on a full pipe
            // buffer while this thread only waits.
            Process child = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
            finished = child.waitFor(120, TimeUnit.SECONDS);
            // On timeout the child is killed and reaped, so exitValue below has an exit code to
            // return and the log holds what was printed so far.
            if (!finished) child.destroyForcibly().waitFor();
            exit = child.exitValue();
            output = new String(Files.readAllBytes(log.toPath()));
        } finally {
            // The log is removed even when starting the child or reading the log throws.
            log.delete();
        }
        assertTrue("namespace run timed out:\n" + output, finished);
        assertEquals("namespace run failed (it needs root for unshare -n and ip):\n" + output, 0, exit);
        Map<String, String> seen = new HashMap<>();
        // Only "lan name=value" lines count. For "lan met=true" the key is the text from index 4
        // up to the "=", here "met", and the value is "true". Lines with no "=" past the start are
        // skipped.
        for (String line : output.split("\n")) {
            int equals = line.indexOf('=');
            if (line.startsWith("lan ") && equals > 0) seen.put(line.substring(4, equals), line.substring(equals + 1));
        }
        String idA = seen.get("idA"), idB = seen.get("idB");
        assertEquals(output, "true", seen.get("met"));
        // Each side reports its link to the other as "lan:" plus the peer id, then the id again
        // after a space.
        assertEquals("lan:" + idB + " " + idB, seen.get("linkA"));
        assertEquals("lan:" + idA + " " + idA, seen.get("linkB"));
        assertEquals("true", seen.get("recordsSent"));
        assertEquals("records in order", "{\"n\":1}|{\"n\":2}|32768 bytes", seen.get("records"));
        assertEquals("true", seen.get("bulkSent"));
        assertEquals("bulk data over the bulk link", "20000 bytes", seen.get("bulk"));
        assertEquals("1:true,2:true,3:true,4:true", seen.get("completions"));
        assertEquals("true", seen.get("knownValid"));
        assertEquals("oversized datagram dropped", "false", seen.get("knownOversized"));
        assertEquals("foreign service dropped", "false", seen.get("knownForeign"));
        assertEquals("true", seen.get("knownFar"));
        assertEquals("a want list over 48 is ignored", "false", seen.get("dialedOverWant"));
        assertEquals("a peer that wants A is dialed", "true", seen.get("dialedWanted"));
        assertEquals("linked once", "1", seen.get("connectedA"));
        assertEquals("linked once", "1", seen.get("connectedB"));
        assertEquals("0", seen.get("disconnectedA"));
        assertEquals("0", seen.get("disconnectedB"));
    }
}
