/*
 * Tests the Redis-stream event pipeline: session and document storages enqueue removal events
 * through a DefaultEventManager, whose consumers read a stream group, carry out cloud removals and
 * acknowledge them, or send events that keep failing to a dead-letter file. Each test gets a fresh
 * namespace, client and stream in create. start then ties both storages to a manager built over
 * the chosen file storage, and shutdown stops that manager before deleting the namespace's keys.
 * Shortened timing properties, set once for the class, let retries, delivery limits and recovery
 * show up quickly. Later tests drive EventWriter, EventTruncation and the dead-letter queues
 * directly against the same stream.
 */
package net.mimefen.session.events;

import static net.mimefen.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import net.mimefen.directories.Directories;
import net.mimefen.directories.DirectoryEntry;
import net.mimefen.directories.DirectoryName;
import net.mimefen.document.DocumentInfo;
import net.mimefen.document.DocumentKey;
import net.mimefen.document.RedisDocumentStorage;
import net.mimefen.document.RedisDocumentStorageProvider;
import net.mimefen.document.client.RedisClient;
import net.mimefen.document.storage.AbstractCloudFileStorage;
import net.mimefen.document.storage.LocalStorageId;
import net.mimefen.example.ExampleConfiguration;
import net.mimefen.example.ExampleFileStorage;
import net.mimefen.health.HealthState;
import net.mimefen.id.SessionId;
import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.session.keynamespace.DocumentHistoryKeyNamespace;
import net.mimefen.session.keynamespace.EventsKeyNamespace;
import net.mimefen.session.keynamespace.SessionKeyNamespace;
import net.mimefen.session.storage.RedisSessionStorage;
import net.mimefen.session.storage.RedisSessionStorageProvider;
import net.mimefen.utils.namespace.NamespaceBuilder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.redisson.api.RStream;
import org.redisson.api.RedissonClient;
import org.redisson.api.StreamMessageId;
import org.redisson.api.stream.StreamAddArgs;
import org.redisson.api.stream.StreamCreateGroupArgs;
import org.redisson.api.stream.StreamReadGroupArgs;
import org.redisson.codec.TypedJsonJacksonCodec;

class EventManagerTest {

    /**
     * Name/value pairs read two at a time, so every even index must hold a property name and the
     * next odd index its value. The limit of 2 deliveries is what the dead-letter test expects,
     * and one writer retry matches the 2 deliveries asserted in the writer test.
     */
    private static final String[] SETTINGS = {
            "mimefen.cluster.events.consumer.query.delay", "200",
            "mimefen.cluster.events.consumer.claim.timeout", "100",
            "mimefen.cluster.events.consumer.max.deliveries", "2",
            "mimefen.cluster.events.consumer.error.delay", "100",
            "mimefen.cluster.events.shutdown.timeout", "5000",
            "mimefen.cluster.events.writer.retries", "1",
            "mimefen.cluster.events.writer.delay", "10"};

    /**
     * JUnit supplies a new directory for each test; it is the root handed to Directories, so the
     * consumer's dead-letter file ends up under base/logs.
     */
    @TempDir
    File base;
    private String namespace;
    private RedisSessionStorage sessions;
    private RedisDocumentStorage documents;
    private RedisClient client;
    private RStream<String, StorageStreamEvent> stream;
    private DefaultEventManager eventManager;

    /** A cloud storage whose removals fail. */
    static class FailingCloudStorage extends AbstractCloudFileStorage<Void> {
        /**
         * Throws on every call, so each removal event fails and stays pending until the delivery
         * limit sends it to the dead-letter queue.
         */
        public void remove(LocalStorageId localStorageId) throws ResultException {
            throw new ResultException(Result.build(Error.DOCUMENT_STORAGE_GENERAL_ACCESS_ERROR).addParameter("offline"));
        }

        public void updateMetadata(String storageId, DocumentInfo documentInfo) {
        }

        public String getProviderName() {
            return "FAILING";
        }
    }

    @BeforeAll
    static void shortenWaits() {
        // Runs before any test builds a manager. shutdownLosesNoEvents changes one of these values
        // only around its own start call and then puts it back.
        for (int i = 0; i < SETTINGS.length; i += 2) {
            System.setProperty(SETTINGS[i], SETTINGS[i + 1]);
        }
    }

    @AfterAll
    static void restoreWaits() {
        // Clears the properties rather than restoring earlier values, so any value that existed
        // before the run is gone afterwards.
        for (int i = 0; i < SETTINGS.length; i += 2) {
            System.clearProperty(SETTINGS[i]);
        }
    }

    @BeforeEach
    void create() {
        ExampleConfiguration configuration = configuration("redis");
        namespace = NamespaceBuilder.buildNamespace(configuration.getNamespace());
        sessions = new RedisSessionStorageProvider().create(configuration);
        client = (RedisClient) sessions.getClient();
        // The key comes from EventsKeyNamespace, so the test reads the same stream the manager
        // writes, decoding entries as String fields with StorageStreamEvent values.
        stream = client.getClient().getStream(EventsKeyNamespace.create(namespace),
                new TypedJsonJacksonCodec(String.class, StorageStreamEvent.class));
    }

    /**
     * Must run after create, because it needs client and namespace. It is kept apart so that each
     * test picks its file storage, and some tests write to the stream before any consumer exists.
     * The names "c" and "n" show up later as group "storage-events [c]" and consumer "Event
     * consumer [n]".
     */
    private void start(AbstractCloudFileStorage<?> fileStorage) {
        documents = new RedisDocumentStorageProvider().create(configuration(namespace), fileStorage);
        eventManager = new DefaultEventManager(client, fileStorage, namespace, "c", "n", new Directories(base));
        sessions.setEventManager(eventManager);
        documents.setEventManager(eventManager);
    }

    private ExampleConfiguration configuration(String namespace) {
        ExampleConfiguration configuration = new ExampleConfiguration(namespace, "");
        // The supplier hands back the client opened in create, so document storage shares the
        // session storage's Redis connection.
        configuration.getStorageClientRegistry().getOrAdd(RedisClient.class, () -> client);
        return configuration;
    }

    @AfterEach
    void shutdown() {
        // Null when a test never called start, or when it already shut the manager down and
        // cleared the field; this avoids a second shutdown.
        if (eventManager != null) {
            eventManager.shutdown();
        }
        // Removes every key under the namespace, stream included, so no pending entries carry over
        // into the next test.
        client.getClient().getKeys().deleteByPattern(namespace + ":*");
        client.shutdown();
    }

    private long pending() {
        // Counts entries delivered to the manager's group but not yet acknowledged; zero means
        // every delivered event was handled or moved to the dead-letter queue.
        return stream.getPendingInfo("storage-events [c]").getTotal();
    }

    @Test
    void queuedRemovalsAreCarriedOutByTheConsumers() throws Exception {
        ExampleFileStorage fileStorage = new ExampleFileStorage();
        start(fileStorage);
        SessionId gone = sessions.createSession(TOKEN, LIVE, login("gone")).getSessionId();
        SessionId kept = sessions.createSession(TOKEN, LIVE, login("kept")).getSessionId();
        // Terminating "gone" should give one removal with a null document id, and removing one
        // document of "kept" gives a second, so two removals are awaited in total.
        documents.createDocument(gone, true);
        DocumentInfo removed = documents.createDocument(kept, true);
        DocumentKey removedKey = DocumentKey.create(kept, removed.getDocument());
        documents.createResponseDocument(removedKey, removed);
        documents.createDocument(kept, false);

        sessions.terminateSession(gone);
        documents.removeDocument(removedKey);

        assertTrue(await(() -> fileStorage.getRemoved().size() == 2));
        assertFalse(sessions.hasSessionId(gone));
        assertNull(sessions.fetchSessionData(gone));
        assertTrue(documents.fetchDocuments(gone, true).isEmpty());
        assertEquals(1, documents.fetchDocuments(kept, true).size());
        assertFalse(client.getClient().getKeys().getKeysStream()
                .anyMatch(key -> key.startsWith(new DocumentHistoryKeyNamespace(namespace).dataKeyFor(removedKey))));
        assertTrue(fileStorage.getRemoved().stream().anyMatch(id -> gone.equals(id.getSessionId()) && id.getDocumentId() == null));
        assertTrue(fileStorage.getRemoved().stream().anyMatch(id -> removedKey.getDocumentId().equals(id.getDocumentId())));
        // Removals can appear before the acknowledgement, so the pending count is awaited on its
        // own.
        assertTrue(await(() -> pending() == 0));

        long start = System.currentTimeMillis();
        eventManager.shutdown();
        // With nothing pending, shutdown should finish well inside the 5000 ms shutdown timeout
        // set above.
        assertTrue(System.currentTimeMillis() - start < 5000);
        // After shutdown the manager rejects new events rather than queueing them.
        assertThrows(RejectedExecutionException.class, () -> eventManager.enqueueMessage(StorageStreamEvent.create(kept)));
        eventManager = null;
        assertEquals(HealthState.UP, client.getHealthState().getState());
        SessionKeyNamespace sessionKeys = new SessionKeyNamespace(namespace);
        sessions.shutdown(false);
        // Shutting the session storage down with false still removes the remaining session's data
        // and the index.
        assertEquals(0, client.getClient().getKeys().countExists(sessionKeys.dataKeyFor(kept), sessionKeys.indexKey()));
    }

    @Test
    void failingMessageMovesToTheDeadLetterQueue() throws Exception {
        start(new FailingCloudStorage());
        SessionId session = sessions.createSession(TOKEN, LIVE, login("s")).getSessionId();

        sessions.terminateSession(session);

        Path dlq = new File(base, "logs/dlq-events.ndjson").toPath();
        // With max deliveries at 2, the failing removal is tried twice, written as one JSON line,
        // and then acknowledged, which is why pending falls back to 0.
        assertTrue(await(() -> dlq.toFile().exists() && dlq.toFile().length() > 0));
        String line = Files.readAllLines(dlq).getFirst();
        assertTrue(line.contains("\"origin\":\"eventConsumer\"") && line.contains("\"sessionId\":\"s\"")
                && line.contains("\"deliveries\":2") && line.contains("max deliveries reached"), line);
        assertTrue(await(() -> pending() == 0));
    }

    @Test
    void shutdownLosesNoEvents() throws Exception {
        // Raised to 100 only while the manager is built, so failing events stay pending instead of
        // going dead-letter; the value is set back for later tests.
        System.setProperty("mimefen.cluster.events.consumer.max.deliveries", "100");
        start(new FailingCloudStorage());
        System.setProperty("mimefen.cluster.events.consumer.max.deliveries", "2");
        EventWriter writer = new EventWriter(stream, new FileDeadLetterQueue(new DirectoryEntry(base)));
        for (int i = 0; i < 20; i++) {
            writer.enqueueMessage(StorageStreamEvent.create(SessionId.create("s" + i)));
        }
        // Waits for the queued writes, so all 20 events are in the stream before the counts are
        // checked.
        writer.shutdown(5000);
        assertEquals(20, stream.size());
        // The consumer claims all 20, and since every removal fails, none gets acknowledged.
        assertTrue(await(() -> pending() == 20));

        eventManager.shutdown();
        eventManager = null;
        // Still 20 after shutdown: stopping the manager neither acknowledged nor dropped messages
        // that were in flight.
        assertEquals(20, pending());
    }

    @Test
    void consumersCreateTheirGroupWhenThatFailedAtStart() throws Exception {
        // A plain string stored at the stream key makes group creation fail when the manager
        // starts; deleting it afterwards lets a later attempt succeed.
        client.getClient().getBucket(EventsKeyNamespace.create(namespace)).set("not a stream");
        ExampleFileStorage fileStorage = new ExampleFileStorage();
        start(fileStorage);
        client.getClient().getBucket(EventsKeyNamespace.create(namespace)).delete();

        assertTrue(await(() -> {
            // Enqueues again on each poll, so an event written after the consumers have set up
            // their group gets removed.
            eventManager.enqueueMessage(StorageStreamEvent.create(SessionId.create("s")));
            return !fileStorage.getRemoved().isEmpty();
        }));
    }

    @Test
    void ownPendingMessagesAreRecoveredAtStart() throws Exception {
        SessionId session = sessions.createSession(TOKEN, LIVE, login("s")).getSessionId();
        // Mimics a consumer that stopped mid-work: the entry is delivered to the manager's own
        // consumer name but never acknowledged before start.
        stream.createGroup(StreamCreateGroupArgs.name("storage-events [c]").makeStream());
        stream.add(StreamAddArgs.entry("delete", StorageStreamEvent.create(session)));
        stream.readGroup("storage-events [c]", "Event consumer [n]", StreamReadGroupArgs.neverDelivered());
        assertEquals(1, pending());

        start(new ExampleFileStorage());

        assertTrue(await(() -> pending() == 0));
        assertFalse(sessions.hasSessionId(session));
    }

    @Test
    void writerGivesUpAfterItsRetriesToTheDeadLetterQueue() throws Exception {
        // The key holds a string, so every write fails; one retry means two attempts before the
        // message reaches the in-memory queue.
        client.getClient().getBucket(EventsKeyNamespace.create(namespace)).set("not a stream");
        List<DeadLetterMessage> published = new CopyOnWriteArrayList<>();
        EventWriter writer = new EventWriter(stream, new DeadLetterQueue() {
            public void publish(DeadLetterMessage message) {
                published.add(message);
            }

            public void close() {
            }
        });
        try {
            writer.enqueueMessage(StorageStreamEvent.create(SessionId.create("s")));
            assertTrue(await(() -> !published.isEmpty()));
            assertEquals(2, published.getFirst().getDeliveries());
            assertEquals(DeadLetterQueue.Origin.EVENT_WRITER, published.getFirst().getOrigin());
        } finally {
            // Runs even when an assertion fails, so the writer's thread does not outlive the test.
            writer.shutdown(1000);
        }
    }

    @Test
    void truncationTrimsAcknowledgedEntriesOnly() {
        stream.createGroup(StreamCreateGroupArgs.name("g").makeStream());
        for (int i = 0; i < 4; i++) {
            stream.add(StreamAddArgs.entry("delete", StorageStreamEvent.create(SessionId.create("s" + i))));
        }
        List<StreamMessageId> ids = List.copyOf(stream.readGroup("g", "x", StreamReadGroupArgs.neverDelivered()).keySet());
        RedissonClient redisson = client.getClient();
        // Acknowledging entries 0 and 2 leaves 1 pending, and truncation stops there: only entry 0
        // goes, leaving 3.
        stream.ack("g", ids.get(0), ids.get(2));

        EventTruncation.safeTruncation(redisson, namespace, stream, "g", 1000, -1);
        assertEquals(3, stream.size());

        stream.ack("g", ids.get(1), ids.get(3));
        stream.add(StreamAddArgs.entry("delete", StorageStreamEvent.create(SessionId.create("unread"))));
        EventTruncation.safeTruncation(redisson, namespace, stream, "g", 1000, -1);
        // Entries 1, 2, 3 and the unread one remain before this call; the count of 2 shows the
        // entry at the group's last delivered id and the never-delivered one after it both
        // survive.
        assertEquals(2, stream.size());
    }

    @Test
    void deadLetterQueuesWriteOneJsonLineUntilClosed() throws Exception {
        DeadLetterMessage message = DeadLetterMessage.create(DeadLetterQueue.Origin.EVENT_WRITER)
                .storageStreamEvent(StorageStreamEvent.create(SessionId.create("s"))).deliveries(3).reason("failed");
        // Runs the same checks against both queue types, each in its own directory tree so their
        // files stay apart.
        for (boolean slf4j : new boolean[] {true, false}) {
            Directories directories = new Directories(new File(base, String.valueOf(slf4j)));
            File logs = directories.getDirectoryFile(DirectoryName.LOGS);
            File file = new File(logs, "dlq-events.ndjson");
            DeadLetterQueue queue = slf4j ? new SLF4JDeadLetterQueue(directories, true) : new FileDeadLetterQueue(new DirectoryEntry(logs));
            queue.publish(message);
            queue.close();
            // Publishing after close must write nothing, so the file holds exactly the one line
            // written before it.
            queue.publish(message);
            List<String> lines = Files.readAllLines(file.toPath());
            assertEquals(1, lines.size(), queue.getClass().getSimpleName());
            assertTrue(lines.getFirst().contains("\"origin\":\"eventWriter\"") && lines.getFirst().contains("\"deliveries\":3")
                    && lines.getFirst().contains("\"reason\":\"failed\"") && lines.getFirst().contains("\"eventData\":{"), lines.getFirst());
        }
    }
}
