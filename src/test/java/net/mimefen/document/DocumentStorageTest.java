/*
 * Runs the document storage against a live server at the shared test address, each test in its own
 * random namespace so that counts and leftover keys cover only that test's documents. Tests create
 * documents through the storage, then read them, their revisions, or the raw keys back through the
 * storage's own Redisson client to check what was written and what removal left. Setup builds the
 * storage from the provider and a file storage that the test keeps a handle on. Teardown shuts the
 * storage down outside cluster mode, which removes its documents, and then closes the client.
 */
package net.mimefen.document;

import static net.mimefen.TestSupport.RecordingEventManager;
import static net.mimefen.TestSupport.configuration;
import static org.junit.jupiter.api.Assertions.*;

import jakarta.ws.rs.core.MediaType;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.mimefen.document.client.RedisClient;
import net.mimefen.document.generator.IdType;
import net.mimefen.document.generator.RedisIdGenerator;
import net.mimefen.document.property.DocumentProperty;
import net.mimefen.document.property.DocumentProperty.Type;
import net.mimefen.example.ExampleFileStorage;
import net.mimefen.id.SessionId;
import net.mimefen.password.IPasswordExtended;
import net.mimefen.result.Error;
import net.mimefen.result.ResultException;
import net.mimefen.session.keynamespace.DocumentHistoryKeyNamespace;
import net.mimefen.session.keynamespace.DocumentKeyNamespace;
import net.mimefen.utils.namespace.NamespaceBuilder;
import net.mimefen.ws.rest.document.id.RefDocumentId;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;

class DocumentStorageTest {

    /**
     * Two sessions let the tests show that listings and removals stay within the session asked
     * for.
     */
    private static final SessionId SESSION = SessionId.create("s1");
    private static final SessionId OTHER = SessionId.create("s2");

    /**
     * Kept as a field so tests can inspect the metadata the storage passes on to it.
     */
    private final ExampleFileStorage fileStorage = new ExampleFileStorage();
    /**
     * The built namespace that raw keys begin with, used to form key names and to count keys left
     * behind.
     */
    private String namespace;
    private RedisDocumentStorage storage;
    private RedissonClient redisson;

    /** Passwords as a caller hands them in. */
    static class Passwords implements IPasswordExtended {
        /**
         * Equality rests on owner alone, so a copy read back from storage equals the one written.
         */
        private String owner;

        Passwords() {
        }

        Passwords(String owner) {
            this.owner = owner;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Passwords passwords && Objects.equals(owner, passwords.owner);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(owner);
        }
    }

    @BeforeEach
    void create() {
        // A fresh random namespace per test keeps counts such as getDocumentCount limited to
        // documents this test created.
        var configuration = configuration("redis");
        namespace = NamespaceBuilder.buildNamespace(configuration.getNamespace());
        storage = new RedisDocumentStorageProvider().create(configuration, fileStorage);
        // The raw Redisson client behind the storage, used to look at keys directly rather than
        // through the storage.
        redisson = (RedissonClient) storage.getClient().getClient();
    }

    @AfterEach
    void shutdown() {
        // false means not cluster mode, so the storage removes its documents; this has to come
        // before the client is closed, because the removal goes through that client.
        storage.shutdown(false);
        ((RedisClient) storage.getClient()).shutdown();
    }

    /**
     * Parses the full id, so abc-2 names revision 2 and a plain id names none.
     */
    private static DocumentKey key(SessionId session, String fullId) {
        return DocumentKey.create(session, RefDocumentId.parse(fullId));
    }

    /**
     * Asserts that the result carried by the exception holds the expected error code.
     */
    private static int error(ResultException ex, Error expected) {
        assertEquals(expected, ex.getResult().getError());
        return 0;
    }

    @Test
    void createdDocumentReadsBackAndUnknownIdIsRejected() throws Exception {
        // false asks for a document without revision history.
        DocumentInfo created = storage.createDocument(SESSION, false);

        DocumentInfo fetched = storage.fetchDocument(DocumentKey.create(SESSION, created.getDocument()));
        assertEquals(created.getDocument(), fetched.getDocument());
        assertEquals(1, storage.getDocumentCount());
        // An id that was never created is rejected with the invalid-document error instead of
        // returning null.
        error(assertThrows(ResultException.class, () -> storage.fetchDocument(key(SESSION, "404"))),
                Error.WEBSERVICE_INVALID_DOCUMENT_ID);
    }

    @Test
    void updatedPropertiesReadBackAndPasswordsReachTheFileStorage() throws Exception {
        DocumentKey key = DocumentKey.create(SESSION, storage.createDocument(SESSION, false).getDocument());

        // Each property carries its own type, so one update sets several fields at once; the
        // password object is also expected to reach the file storage's metadata.
        storage.updateDocument(key, List.of(
                DocumentProperty.create(Type.FILENAME, "report.pdf"),
                DocumentProperty.create(Type.MIME_TYPE, new MediaType("application", "pdf")),
                DocumentProperty.create(Type.OPERATION, "convert"),
                DocumentProperty.create(Type.EXTENSION, "pdf"),
                DocumentProperty.create(Type.PARENT_ID, "parent"),
                DocumentProperty.create(Type.HISTORY, true),
                DocumentProperty.create(Type.PASSWORD, new Passwords("alice"))));

        DocumentInfo fetched = storage.fetchDocument(key);
        assertEquals("report.pdf", fetched.getFileName());
        assertEquals("application", fetched.getMimeType().getType());
        assertEquals("pdf", fetched.getMimeType().getSubtype());
        assertEquals("convert", fetched.getOperation());
        assertEquals("pdf", fetched.getFileExtension());
        assertEquals("parent", fetched.getParentDocumentId());
        assertTrue(fetched.isUseHistory());
        assertEquals(new Passwords("alice"), fetched.getPasswords());
        // The file storage's metadata is looked up by the document's full id.
        assertEquals(new Passwords("alice"), fileStorage.getMetadata().get(key.getDocumentId().getFullId()).getPasswords());
    }

    @Test
    void revisionsAreListedSwitchedAndFetched() throws Exception {
        // true turns on history, so response documents become new revisions of this one.
        DocumentInfo first = storage.createDocument(SESSION, true);
        DocumentKey key = DocumentKey.create(SESSION, first.getDocument());
        String id = key.getDocumentId().getId();

        // The first response document is revision 2, because the original counts as revision 1.
        assertEquals(2, storage.createResponseDocument(key, first).getHistoryId());
        // Built from the freshly fetched document, revision 3 gets the full id id-3 and records
        // the plain id as its parent.
        DocumentInfo third = storage.createResponseDocument(key, storage.fetchDocument(key));
        assertEquals(id + "-3", third.getDocument().getFullId());
        assertEquals(id, third.getParentDocumentId());

        List<DocumentHistoryEntry> history = storage.fetchHistory(key);
        // History lists every revision in order, and only the newest one created is active.
        assertEquals(List.of(1, 2, 3), history.stream().map(DocumentHistoryEntry::getId).toList());
        assertEquals(List.of(false, false, true), history.stream().map(DocumentHistoryEntry::isActive).toList());
        assertFalse(storage.fetchHistoryEntry(key(SESSION, id + "-2")).isActive());

        // After switching to revision 2, fetching with the plain key returns revision 2, and the
        // history entry for the plain key reports active.
        assertEquals(2, storage.switchActiveHistory(key(SESSION, id + "-2")).getHistoryId());
        assertEquals(2, storage.fetchDocument(key).getHistoryId());
        assertTrue(storage.fetchHistoryEntry(key).isActive());
        // A revision above the highest one created is rejected, and the active revision stays at
        // 2.
        error(assertThrows(ResultException.class, () -> storage.switchActiveHistory(key(SESSION, id + "-9"))),
                Error.WEBSERVICE_INVALID_HISTORY_ID);
        assertEquals(2, storage.fetchDocument(key).getHistoryId());
        // The plain key reads as revision 1 when no revision is set, so switching with it returns
        // to the original.
        assertEquals(1, storage.switchActiveHistory(key).getHistoryId());
        assertEquals(1, storage.fetchDocument(key).getHistoryId());

        DocumentInfo plain = storage.createDocument(SESSION, false);
        // Without history the same object that was passed in is returned.
        assertSame(plain, storage.createResponseDocument(DocumentKey.create(SESSION, plain.getDocument()), plain));
    }

    /** Creates a document with two revisions and a plain one in SESSION, one in OTHER. */
    private DocumentKey createDocuments() throws ResultException {
        // Leaves SESSION with three stored entries, two of them revisions of one document, and
        // OTHER with one.
        DocumentInfo parent = storage.createDocument(SESSION, true);
        DocumentKey key = DocumentKey.create(SESSION, parent.getDocument());
        storage.createResponseDocument(key, parent);
        storage.createDocument(SESSION, false);
        storage.createDocument(OTHER, false);
        return key;
    }

    @Test
    void documentListsKeepToTheirSession() throws Exception {
        DocumentKey key = createDocuments();

        // true lists every revision; false lists only the active entry of each document, here
        // revision 2 for the document with history.
        assertEquals(3, storage.fetchDocuments(SESSION, true).size());
        List<DocumentInfo> active = storage.fetchDocuments(SESSION, false);
        assertEquals(2, active.size());
        assertTrue(active.stream().anyMatch(info -> info.getHistoryId() == 2));
        // For the document with history, fetchParentDocuments returns one entry, the revision-2
        // response, not the original.
        assertEquals(List.of(2), storage.fetchParentDocuments(key).stream().map(DocumentInfo::getHistoryId).toList());
        assertEquals(1, storage.fetchDocuments(OTHER, true).size());
    }

    @Test
    void removalTakesEveryRevisionOrOnlyQueuesAnEvent() throws Exception {
        DocumentKey key = createDocuments();
        // The document's history data key; after removal it must no longer exist.
        String generatorKey = new DocumentHistoryKeyNamespace(namespace).dataKeyFor(key);

        // Removing by either revision removes and returns both revisions of the document, leaving
        // only the plain document in SESSION.
        assertEquals(2, storage.removeDocument(key(SESSION, key.getDocumentId().getId() + "-2")).size());
        assertFalse(redisson.getBucket(generatorKey).isExists());
        assertEquals(1, storage.fetchDocuments(SESSION, true).size());

        // Removing the session returns the one document left in it, while OTHER's document still
        // counts.
        assertEquals(1, storage.removeSession(SESSION).size());
        assertTrue(storage.fetchDocuments(SESSION, true).isEmpty());
        assertEquals(1, storage.getDocumentCount());

        // Once an event manager is set, removals only queue events and return empty lists, so the
        // document stays stored and the count stays at 1.
        RecordingEventManager events = new RecordingEventManager();
        storage.setEventManager(events);
        DocumentKey other = DocumentKey.create(OTHER, storage.fetchDocuments(OTHER, true).getFirst().getDocument());
        assertTrue(storage.removeDocument(other).isEmpty());
        assertTrue(storage.removeSession(OTHER).isEmpty());
        assertEquals(1, storage.getDocumentCount());
        // The document removal event carries the plain id; the session removal event carries no
        // document id.
        assertEquals(other.getDocumentId().getId(), events.events.get(0).getDocumentId());
        assertNull(events.events.get(1).getDocumentId());
    }

    @Test
    void generatorsGiveDistinctIdsAndCountRevisions() throws Exception {
        // Each id type gets its own key prefix, so the count after shutdown can show that this
        // type left no keys behind.
        for (IdType type : IdType.values()) {
            RedisIdGenerator generator = new RedisIdGenerator(type, redisson, namespace + type);
            try {
                Set<String> ids = new java.util.HashSet<>();
                for (int i = 0; i < 20; i++) {
                    String id = generator.generateId(SESSION);
                    // A generated id must contain no dash, since parsing treats a dash as the
                    // start of the revision.
                    assertFalse(id.contains("-"), id);
                    ids.add(id);
                }
                // Twenty calls must give twenty distinct ids, and the type name is shown if they
                // do not.
                assertEquals(20, ids.size(), type.name());

                DocumentKey key = DocumentKey.create(SESSION, RefDocumentId.create(ids.iterator().next()));
                // A new id has no active revision until a revision is generated.
                assertFalse(generator.getActiveRevision(key).isSet());
                // The first generated revision is 2, which then becomes both the maximum and the
                // active revision.
                assertEquals(RefDocumentId.create(key.getDocumentId().getId(), 2), generator.generateRevision(key));
                assertEquals(2, generator.getMaxRevision(key));
                assertEquals(2, generator.getActiveRevision(key).getId());
                // Switching back to revision 1 leaves the active revision unset rather than
                // storing 1, the same way a plain id reports 1 when unset.
                generator.changeActiveRevision(DocumentKey.create(SESSION, RefDocumentId.create(key.getDocumentId().getId(), 1)));
                assertFalse(generator.getActiveRevision(key).isSet());

                // Once the id is removed, asking for its maximum or a new revision fails with the
                // invalid-document error.
                generator.removeId(key);
                error(assertThrows(ResultException.class, () -> generator.getMaxRevision(key)), Error.WEBSERVICE_INVALID_DOCUMENT_ID);
                error(assertThrows(ResultException.class, () -> generator.generateRevision(key)), Error.WEBSERVICE_INVALID_DOCUMENT_ID);
            } finally {
                // In finally, so it runs even after a failed assertion; the key count that follows
                // expects nothing left under this type's prefix.
                generator.shutdown();
            }
            assertEquals(0, redisson.getKeys().getKeysStream().filter(k -> k.startsWith(namespace + type)).count());
        }
    }

    @Test
    void shutdownRemovesDocumentsOutsideClusterModeOnly() throws Exception {
        // Created with history, so history keys exist next to the data key.
        DocumentKey key = DocumentKey.create(SESSION, storage.createDocument(SESSION, true).getDocument());
        DocumentKeyNamespace keys = new DocumentKeyNamespace(namespace);

        // In cluster mode shutdown keeps the stored document.
        storage.shutdown(true);
        assertEquals(1, storage.getDocumentCount());

        // Outside cluster mode shutdown removes the data key and every other key under the
        // namespace.
        storage.shutdown(false);
        assertEquals(0, storage.getDocumentCount());
        assertFalse(redisson.getBucket(keys.dataKeyFor(key)).isExists());
        assertEquals(0, redisson.getKeys().getKeysStream().filter(k -> k.startsWith(namespace + ":")).count());
    }

    @Test
    void valkeyProviderStoresDocumentsThroughValkeyScheme() throws Exception {
        // This storage and its client come from a separate valkey configuration, so they are shut
        // down here and not in teardown.
        RedisDocumentStorage valkey = new ValkeyDocumentStorageProvider().create(configuration("valkey"), fileStorage);
        try {
            assertEquals("VALKEY", ((RedisClient) valkey.getClient()).getName());
            DocumentInfo created = valkey.createDocument(SESSION, false);
            assertEquals(created.getDocument(), valkey.fetchDocument(DocumentKey.create(SESSION, created.getDocument())).getDocument());
        } finally {
            valkey.shutdown(false);
            ((RedisClient) valkey.getClient()).shutdown();
        }
    }
}
