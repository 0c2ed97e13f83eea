/*
 * Exercises the registry that ties account slots to servers, kept in the "mainconfig" shared
 * preferences, with host and port overrides also read from system properties. Each test starts
 * from cleared preferences and properties and calls OwpengramServers.load() to rebuild the
 * registry from storage. Most tests then change it and call load() again, so an assertion only
 * holds if the change was written to storage. Covered paths are slot choices surviving a reload,
 * legacy ids aliased to tg-ru, migration of a custom copy of the built-in server, stored auth
 * modes, and the loopback overrides.
 */
package org.telegram.owpengram;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.ApplicationLoader;

@RunWith(RobolectricTestRunner.class)
public class OwpengramServersTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the load() in the test that follows sees an empty
        // store and no custom server or slot choice from an earlier test reaches it.
        prefs.edit().clear().commit();
        // System properties are JVM-wide, so a port left set by another test would redirect every
        // connectHost/connectPort result checked here.
        System.clearProperty("tg.server.host");
        System.clearProperty("tg.server.port");
    }

    @After
    public void tearDown() {
        // Cleared again after each test so the next test, in this class or another, starts without
        // a redirect.
        System.clearProperty("tg.server.host");
        System.clearProperty("tg.server.port");
    }

    /**
     * Builds a minimal custom server whose name is its id and whose host is the id plus
     * ".example". For example, custom("mine", "KEY") gives host "mine.example" on port 2398. The
     * key is passed in so a test can make it match the built-in tg-ru key or differ from it.
     */
    private static OwpengramServer custom(String id, String key) {
        OwpengramServer server = new OwpengramServer();
        server.id = id;
        server.name = id;
        server.host = id + ".example";
        server.port = 2398;
        server.rsaPublicKey = key;
        return server;
    }

    @Test
    public void accountChoiceSurvivesReload() {
        OwpengramServers.load();
        OwpengramServers.saveCustomServer(custom("mine", "KEY"));
        OwpengramServers.setServerForAccount("mine", 3);
        // The second load() drops in-memory state, so the next two asserts pass only if both the
        // server and slot 3's choice were stored.
        OwpengramServers.load();
        assertEquals("mine", OwpengramServers.getServerIdForAccount(3));
        assertEquals("mine.example", OwpengramServers.getServerForAccount(3).host);
        // Slot 4 was never assigned, and for such a slot the lookup gives null rather than a
        // default server.
        assertNull(OwpengramServers.getServerForAccount(4));
    }

    @Test
    public void aliasResolvesToTgRu() {
        // The legacy id list is a JSON array, and the migration flag is written as already true
        // before the first load().
        prefs.edit().putString("tg_ru_legacy_ids", "[\"old\"]").putBoolean("tg_ru_vps_migration_1", true).commit();
        OwpengramServers.load();
        assertEquals("tg-ru", OwpengramServers.getServerById("old").id);
        OwpengramServers.setServerForAccount("old", 1);
        // Assigning the alias stores the canonical id, so slot 1 reports tg-ru, not old.
        assertEquals("tg-ru", OwpengramServers.getServerIdForAccount(1));
        assertTrue(OwpengramServer.isTgRuId("old"));
    }

    @Test
    public void migrationMovesMatchingCustomServer() {
        // Indents the built-in key by two spaces at its start and after each newline, so "A\nB"
        // becomes "  A\n  B". The custom copy is still recognised below, so the key match must
        // tolerate that whitespace.
        String key = "  " + TgRuBootstrap.server().rsaPublicKey.replace("\n", "\n  ");
        JSONArray list = new JSONArray().put(custom("copy", key).toJson()).put(custom("other", "KEY").toJson());
        // Stored as raw preferences before any load(): two custom servers, with slot 2 pointing at
        // the copy.
        prefs.edit().putString("custom_servers", list.toString()).putString("account_server_2", "copy").commit();
        OwpengramServers.load();
        assertEquals("tg-ru", OwpengramServers.getServerIdForAccount(2));
        assertEquals("tg-ru", OwpengramServers.getServerForAccount(2).id);
        assertNotNull(OwpengramServers.getServerById("other"));
        for (OwpengramServer server : OwpengramServers.listServers()) {
            assertNotEquals("copy", server.id);
        }
    }

    @Test
    public void storedAuthModeIsWhatTheAccountReports() {
        OwpengramServers.load();
        OwpengramServers.saveCustomServer(custom("mine", "KEY"));
        OwpengramServers.setServerForAccount("mine", 0);
        // A separate object built from JSON, with the same id as the stored server. storeAuthMode
        // lowercases "EMAIL" onto it and onto the stored entry that slot 0 resolves to.
        OwpengramServer announced = OwpengramServer.fromJson(custom("mine", "KEY").toJson());
        OwpengramServers.storeAuthMode(announced, "EMAIL");
        assertEquals("email", announced.authMode);
        assertEquals("email", OwpengramServers.getServerForAccount(0).authMode);
        OwpengramServers.storeAuthMode(OwpengramServers.getServerById("owpengram"), "ldap");
        OwpengramServers.load();
        assertEquals("email", OwpengramServers.getServerForAccount(0).authMode);
        // Each server keeps its own stored mode across load(): email for the custom server, ldap
        // for the other built-in one.
        assertEquals("ldap", OwpengramServers.getServerById("owpengram").authMode);
    }

    @Test
    public void hostOverrideSendsBuiltInServersToLoopback() {
        OwpengramServers.load();
        OwpengramServer tgRu = OwpengramServers.getServerById("tg-ru");
        assertEquals("server.example", OwpengramServers.connectHost(tgRu));
        // No load() follows, so connectHost picks up the override preference as soon as it is
        // stored.
        prefs.edit().putString("server_host_override", "127.0.0.1").commit();
        assertEquals("127.0.0.1", OwpengramServers.connectHost(tgRu));
        // Only the host was overridden, so tg-ru keeps its port 2398.
        assertEquals(2398, OwpengramServers.connectPort(tgRu));
        // The port property then applies to every listed server, each of which also gets the
        // loopback host.
        System.setProperty("tg.server.port", "40000");
        for (OwpengramServer server : OwpengramServers.listServers()) {
            assertEquals("127.0.0.1", OwpengramServers.connectHost(server));
            assertEquals(40000, OwpengramServers.connectPort(server));
        }
    }

    /** Once the host override is cleared, the built-in server is checked against its own key again. */
    @Test
    public void clearedHostOverrideRestoresTheBuiltInKey() {
        OwpengramServers.load();
        String own = OwpengramServers.getServerById("tg-ru").rsaPublicKey;
        prefs.edit().putString("server_host_override", "127.0.0.1").putString("server_rsa_override", "STAND-IN KEY").commit();
        assertNotEquals(own, OwpengramServers.getServerById("tg-ru").rsaPublicKey);
        // Only the host override is removed. The stored key override stays, yet tg-ru's own key
        // comes back, so the key override applies only while the host override is set.
        prefs.edit().remove("server_host_override").commit();
        assertEquals(own, OwpengramServers.getServerById("tg-ru").rsaPublicKey);
    }
}
