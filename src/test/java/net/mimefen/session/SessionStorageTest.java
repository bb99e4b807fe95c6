/*
 * Runs the session storage against the shared test server, each test in a fresh namespace built
 * from a random configuration name. Tests create sessions through the storage and check them both
 * through its methods and through the raw Redisson client, using the key layout for the index set
 * and the per-session data keys. Setting an event manager changes termination and expiration from
 * acting directly to only queueing events, and several tests compare the two side by side.
 * Teardown shuts down outside cluster mode, which removes the namespace's sessions, and then
 * closes the client.
 */
package net.mimefen.session;

import static net.mimefen.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mimefen.document.client.RedisClient;
import net.mimefen.example.ExampleConfiguration;
import net.mimefen.id.SessionId;
import net.mimefen.result.Error;
import net.mimefen.result.ResultException;
import net.mimefen.session.generator.RedisSessionIdGenerator;
import net.mimefen.session.keynamespace.SessionKeyNamespace;
import net.mimefen.session.storage.RedisSessionReconciliation;
import net.mimefen.session.storage.RedisSessionStorage;
import net.mimefen.session.storage.RedisSessionStorageProvider;
import net.mimefen.session.storage.ValkeySessionStorageProvider;
import net.mimefen.session.table.SessionTable;
import net.mimefen.session.table.SessionTableEntry;
import net.mimefen.system.keystore.KeyStorePassword;
import net.mimefen.utils.namespace.NamespaceBuilder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;

class SessionStorageTest {

    private ExampleConfiguration configuration;
    private String namespace;
    private RedisSessionStorage storage;
    private RedissonClient redisson;
    /**
     * Key names in the storage's namespace, used to inspect the index set and data keys directly.
     */
    private SessionKeyNamespace keys;

    @BeforeEach
    void create() {
        configuration = configuration("redis");
        namespace = NamespaceBuilder.buildNamespace(configuration.getNamespace());
        storage = new RedisSessionStorageProvider().create(configuration);
        redisson = (RedissonClient) storage.getClient().getClient();
        keys = new SessionKeyNamespace(namespace);
    }

    @AfterEach
    void shutdown() {
        storage.shutdown(false);
        ((RedisClient) storage.getClient()).shutdown();
    }

    @Test
    void createdSessionReadsBack() throws Exception {
        // login(null) leaves the id to the storage's generator, which gives sixteen lowercase hex
        // digits.
        IntfSessionData created = storage.createSession(TOKEN, LIVE, login(null));

        IntfSessionData fetched = storage.fetchSessionData(created.getSessionId());
        assertNotNull(fetched);
        assertEquals(created.getSessionId(), fetched.getSessionId());
        assertTrue(created.getSessionId().getId().matches("[0-9a-f]{16}"));
    }

    @Test
    void callerGivenIdIsUsedAndUnknownIdIsNotFound() throws Exception {
        // A caller-given id is used exactly as given, and it is the only session in this
        // namespace.
        storage.createSession(TOKEN, LIVE, login("given-id"));

        assertTrue(storage.hasSessionId(SessionId.create("given-id")));
        assertEquals(1, storage.getNumberOfSessions());
        assertNotNull(storage.fetchSessionData(SessionId.create("given-id")));
        assertFalse(storage.hasSessionId(SessionId.create("unknown")));
        // An unknown id gives null from fetch rather than an exception.
        assertNull(storage.fetchSessionData(SessionId.create("unknown")));
    }

    @Test
    void sessionTableCountsSessionsByState() throws Exception {
        // The options supply a lifetime: one hour counts as active, a negative lifetime as already
        // expired, and a null lifetime as unstable, which the table shows as UNKNOWN.
        storage.createSession(TOKEN, LIVE, login("live"));
        storage.createSession(TOKEN, EXPIRED, login("expired"));
        storage.createSession(TOKEN, () -> null, login("unstable"));

        SessionTable table = storage.fillSessionTable();
        assertEquals(3, table.getSessionCount());
        assertEquals(1, table.getActiveSessions());
        assertEquals(1, table.getExpiredSessions());
        assertEquals(1, table.getUnstableSessions());
        Set<String> rows = new HashSet<>();
        for (SessionTableEntry entry : table.getSessionList()) {
            // Rows are compared as a set because the table's order is not fixed by this test.
            rows.add(entry.sessionId() + "=" + entry.state());
        }
        assertEquals(Set.of("live=OK", "expired=EXPIRED", "unstable=UNKNOWN"), rows);
    }

    @Test
    void terminateRemovesSessionOrOnlyQueuesAnEvent() throws Exception {
        storage.createSession(TOKEN, LIVE, login("a"));
        storage.createSession(TOKEN, LIVE, login("b"));

        // Without an event manager, termination deletes the session's data key at once.
        assertTrue(storage.terminateSession(SessionId.create("a")));
        assertFalse(storage.hasSessionId(SessionId.create("a")));
        assertFalse(redisson.getBucket(keys.dataKeyFor(SessionId.create("a"))).isExists());

        // With an event manager, termination still returns true but only queues an event naming
        // the session, which stays stored.
        RecordingEventManager events = new RecordingEventManager();
        storage.setEventManager(events);
        assertTrue(storage.terminateSession(SessionId.create("b")));
        assertTrue(storage.hasSessionId(SessionId.create("b")));
        assertEquals(SessionId.create("b"), events.events.getFirst().getSessionId());
    }

    @Test
    void expirationReturnsOrQueuesExpiredSessionsOnly() throws Exception {
        storage.createSession(TOKEN, LIVE, login("live"));
        storage.createSession(TOKEN, EXPIRED, login("expired"));

        // Only the session with a negative lifetime is returned; the live one stays out of the
        // list.
        List<IntfSessionData> expired = storage.processExpiration();
        assertEquals(List.of(SessionId.create("expired")), expired.stream().map(IntfSessionData::getSessionId).toList());

        RecordingEventManager events = new RecordingEventManager();
        storage.setEventManager(events);
        // The first pass only returned the expired session without removing it, so the second pass
        // finds it again; with a manager set, that pass queues it and returns an empty list.
        assertTrue(storage.processExpiration().isEmpty());
        assertEquals(1, events.events.size());
        assertEquals(SessionId.create("expired"), events.events.getFirst().getSessionId());
    }

    @Test
    void passwordUpdateReadsBackAndUnknownSessionIsRejected() throws Exception {
        SessionId id = storage.createSession(TOKEN, LIVE, login("s")).getSessionId();

        // updatePassword stores the password under its keystore name in the stored session data.
        storage.updatePassword(id, "keystore", new KeyStorePassword("secret"));
        SessionData fetched = (SessionData) storage.fetchSessionData(id);
        assertEquals(new KeyStorePassword("secret"), fetched.getKeyStorePassword("keystore"));

        // A change on the fetched copy is written back through updateCache, and a new fetch then
        // sees it.
        fetched.updatePassword("other", new KeyStorePassword("second"));
        storage.updateCache(fetched);
        assertNotNull(((SessionData) storage.fetchSessionData(id)).getKeyStorePassword("other"));

        // An unknown session is rejected with the session-id-not-valid error rather than created.
        ResultException ex = assertThrows(ResultException.class,
                () -> storage.updatePassword(SessionId.create("unknown"), "keystore", new KeyStorePassword("x")));
        assertEquals(Error.WEBSERVICE_SESSION_ID_NOT_VALID, ex.getResult().getError());
    }

    @Test
    void shutdownRemovesSessionsOutsideClusterModeOnly() throws Exception {
        storage.createSession(TOKEN, LIVE, login("kept"));
        // In cluster mode shutdown keeps the sessions; without it, both the index set and each
        // data key are removed.
        storage.shutdown(true);
        assertTrue(storage.hasSessionId(SessionId.create("kept")));

        storage.shutdown(false);
        assertFalse(redisson.getSet(keys.indexKey()).isExists());
        assertFalse(redisson.getBucket(keys.dataKeyFor(SessionId.create("kept"))).isExists());
    }

    @Test
    void valkeyProviderStoresSessionsThroughValkeyScheme() throws Exception {
        RedisSessionStorage valkey = new ValkeySessionStorageProvider().create(configuration("valkey"));
        try {
            assertEquals("VALKEY", ((RedisClient) valkey.getClient()).getName());
            SessionId id = valkey.createSession(TOKEN, LIVE, login(null)).getSessionId();
            assertEquals(id, valkey.fetchSessionData(id).getSessionId());
        } finally {
            valkey.shutdown(false);
            ((RedisClient) valkey.getClient()).shutdown();
        }
    }

    @Test
    void redisIdGeneratorGivesDistinctSixteenHexDigitIds() {
        // Ids come from the server under this namespace; each has sixteen hex digits, and fifty in
        // a row must all be distinct.
        RedisSessionIdGenerator generator = new RedisSessionIdGenerator(redisson, namespace);
        try {
            Set<SessionId> ids = new HashSet<>();
            for (int i = 0; i < 50; i++) {
                SessionId id = generator.createId(storage);
                assertTrue(id.getId().matches("[0-9a-f]{16}"), id.getId());
                ids.add(id);
            }
            assertEquals(50, ids.size());
        } finally {
            // Shut down in finally, so this runs even when an assertion fails.
            generator.shutdown();
        }
    }

    @Test
    void reconciliationRepairsTheIndexWhenEnabled() throws Exception {
        // The index is broken in both directions: a stored session is missing from the index, and
        // the index holds an entry with no session.
        storage.createSession(TOKEN, LIVE, login("unindexed"));
        redisson.getSet(keys.indexKey()).remove("unindexed");
        redisson.getSet(keys.indexKey()).add("orphan");
        // Reconciliation settings are read when a storage is created, so they are set before the
        // second storage is built.
        System.setProperty("mimefen.redis.session.reconciliation.enabled", "true");
        System.setProperty("mimefen.redis.session.reconciliation.interval", "100");
        RedisSessionStorage reconciled = new RedisSessionStorageProvider().create(configuration);
        try {
            // The stats object is polled while it runs; the loop ends once a missing entry is
            // fixed, or after about five seconds.
            RedisSessionReconciliation.ReconciliationStats stats = reconciled.getReconciliationStats();
            for (int i = 0; i < 100 && stats.getMissingIndexEntriesFixed() == 0; i++) {
                Thread.sleep(50);
            }
            assertEquals(1, stats.getOrphanedIndexEntriesFixed());
            assertEquals(1, stats.getMissingIndexEntriesFixed());
            // The repair shows through the first storage, since both use the same server and
            // namespace.
            assertTrue(storage.hasSessionId(SessionId.create("unindexed")));
            assertFalse(storage.hasSessionId(SessionId.create("orphan")));
        } finally {
            System.clearProperty("mimefen.redis.session.reconciliation.enabled");
            System.clearProperty("mimefen.redis.session.reconciliation.interval");
            // shutdown(true) keeps the sessions, which the regular teardown of the first storage
            // then removes.
            reconciled.shutdown(true);
        }
    }
}
