/*
 * Keeps document metadata in Redis as one JSON bucket per document revision, plus a single Redis
 * set that indexes the DocumentKey of every stored revision across all sessions. Reads of one
 * document pick the revision to load from the IdGenerator's active revision. Bulk reads filter the
 * whole index in memory and then load the matching buckets in one Redisson batch. Creates and
 * updates take a per-key Redisson lock, then write the bucket and add the index entry in one
 * batch. Removals are either queued as a StorageStreamEvent when an EventManager has been set, or
 * done directly here; shutdown wipes every indexed document unless running in cluster mode.
 */
package net.mimefen.document;

import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.mimefen.document.client.RedisClient;
import net.mimefen.document.generator.IdGenerator;
import net.mimefen.document.property.DocumentProperty;
import net.mimefen.document.storage.FileStorage;
import net.mimefen.document.storage.InMemoryStorageClient;
import net.mimefen.id.SessionId;
import net.mimefen.password.IPasswordExtended;
import net.mimefen.provider.StorageProviderCheck;
import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.server.status.HealthStatus;
import net.mimefen.session.events.EventManager;
import net.mimefen.session.events.StorageStreamEvent;
import net.mimefen.session.keynamespace.DocumentKeyNamespace;
import net.mimefen.system.environment.Environment;
import net.mimefen.system.environment.EnvironmentReader;
import net.mimefen.system.environment.EnvironmentRoot;
import net.mimefen.ws.rest.document.id.DocumentId;
import net.mimefen.ws.rest.document.id.HistoryId;
import net.mimefen.ws.rest.document.id.RefDocumentId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.redisson.api.BatchResult;
import org.redisson.api.RBatch;
import org.redisson.api.RBucket;
import org.redisson.api.RBucketAsync;
import org.redisson.api.RFuture;
import org.redisson.api.RLock;
import org.redisson.api.RSet;
import org.redisson.client.RedisException;
import org.redisson.codec.TypedJsonJacksonCodec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Implementation of {@link DocumentStorage} using Redis as the backend storage.
 *
 * @see RedisClient
 */
@EnvironmentRoot(prefix = "mimefen.redis.document.storage")
public class RedisDocumentStorage implements DocumentStorage {

    /**
     * Used for the shutdown warnings and errors and handed to EnvironmentReader, so configuration
     * scan messages appear under this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RedisDocumentStorage.class);

    /**
     * The {@link RedisClient} used for all document storage operations.
     */
    private final RedisClient redisClient;

    /**
     * The {@link FileStorage} used for all binary document operations.
     */
    private final FileStorage fileStorage;

    /**
     * Redis set that contains all stored document keys.
     */
    private final RSet<DocumentKey> documentIndex;

    /**
     * Generator for new document identifiers.
     */
    private final IdGenerator documentIdGenerator;

    /**
     * Typed JSON Jackson codec.
     */
    private final TypedJsonJacksonCodec codec;

    /**
     * The {@link DocumentKeyNamespace} used to obtain redis keys.
     */
    private final DocumentKeyNamespace documentKeyName;

    /**
     * The {@link EventManager} can be used for all event-driven document storage updates.
     */
    private EventManager eventManager;

    /**
     * The configurable timeout for acquiring a lock, default is 2000 milliseconds.
     */
    @Environment(name = "lock.timeout")
    private int lockTimeout = 2000;

    /**
     * The configurable lease time for Redis Lock. This allows the lock to expire after a certain duration, preventing potential deadlocks.
     * If set to -1 (default), the lease time is infinite, meaning the lock won't automatically expire, but manual release is still required.
     */
    @Environment(name = "lock.lease.time")
    private int lockLeaseTime = -1;

    /**
     * Constructs a RedisDocumentStorage instance with the required dependencies.
     *
     * @param redisClient the Redis client for document storage operations
     * @param idGenerator the generator for document revisions (IDs)
     * @param fileStorage the file storage for binary document data
     * @param namespace the namespace used for Redis keys
     */
    public RedisDocumentStorage(@NotNull RedisClient redisClient,
                                @NotNull IdGenerator idGenerator,
                                @NotNull FileStorage fileStorage,
                                @NotNull String namespace) {
        this.redisClient = redisClient;
        this.fileStorage = fileStorage;
        // Every Redis key used here (index set, data buckets, locks) is derived from this
        // namespace, so two instances built with different namespaces do not see each other's
        // documents.
        this.documentKeyName = new DocumentKeyNamespace(namespace);
        // The codec is typed to DocumentInfo, so buckets read through it come back as DocumentInfo
        // objects and not as generic maps.
        this.codec = new TypedJsonJacksonCodec(DocumentInfo.class);
        // Registers Jackson's java.time support on the codec's ObjectMapper, so any java.time
        // values in DocumentInfo can be written to and read from the stored JSON.
        codec.getObjectMapper().registerModule(new JavaTimeModule());
        this.documentIdGenerator = idGenerator;
        // The index set uses the client's default codec, not the DocumentInfo codec, so the
        // DocumentKey elements are encoded separately from the bucket contents.
        this.documentIndex = this.redisClient.getClient().getSet(documentKeyName.indexKey());

        // Runs after every field is assigned and fills the @Environment fields under the class
        // prefix, such as lockTimeout and lockLeaseTime, overriding their defaults of 2000 and -1
        // when configured.
        EnvironmentReader
                .forInstance(this)
                .withLogger(LOGGER)
                .scan();
    }

    /**
     * Sets the event manager for this storage instance.
     *
     * @param eventManager the event manager to use
     */
    public void setEventManager(@NotNull EventManager eventManager) {
        // Once set, removeSession and removeDocument stop deleting directly and only enqueue an
        // event, so this call changes how every later removal behaves.
        this.eventManager = eventManager;
    }

    /**
     * Retrieves the Redis bucket for the specified document key.
     *
     * @param documentKey the key of the document
     * @return the Redis bucket for the document
     */
    @NotNull
    private RBucket<DocumentInfo> getDocumentBucket(@NotNull DocumentKey documentKey) {
        // Builds a bucket handle only; nothing is read from Redis until get or set is called on
        // it, and a missing key reads as null.
        return redisClient.getClient().getBucket(
                documentKeyName.dataKeyFor(documentKey), codec);
    }

    /**
     * Filters the document index for all keys belonging to the given session.
     *
     * @param sessionId the session ID to filter by
     * @return a set of matching document keys
     * @throws ResultException if filtering fails
     */
    private Set<DocumentKey> filterIndexBySession(@NotNull SessionId sessionId) throws ResultException {
        // Reads the entire index set, shared by all sessions, and filters it on the client, so the
        // cost grows with the total number of stored revisions rather than with this session's
        // share.
        try {
            return documentIndex.readAll()
                    .stream()
                    .filter(key -> key.getSessionId().equals(sessionId))
                    .collect(Collectors.toSet());
        } catch (RedisException ex) {
            // Redis connection problems are reported as remote connection errors, and every other
            // failure falls through to the general access error below.
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_REMOTE_CONNECTION_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to filter document index by session '{}'", sessionId));
        } catch (Exception ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_GENERAL_ACCESS_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to filter document index by session '{}'", sessionId));
        }
    }

    /**
     * Filters the document index for all keys matching the given document ID in the specified session.
     *
     * @param sessionId the session ID to filter by
     * @param documentId the base document ID to filter by
     * @return a set of matching document keys
     * @throws ResultException if filtering fails
     */
    private Set<DocumentKey> filterIndexByDocument(@NotNull SessionId sessionId, @NotNull DocumentId documentId) throws ResultException {
        try {
            // Matching uses only the base id, so every revision of the document in this session is
            // returned whatever history id the caller's DocumentId carries.
            String baseDocumentId = documentId.getId();
            return documentIndex.readAll()
                    .stream()
                    .filter(key -> key.getSessionId().equals(sessionId) && key.getDocumentId().getId().equals(baseDocumentId))
                    .collect(Collectors.toSet());
        } catch (RedisException ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_REMOTE_CONNECTION_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to filter document index by session '{}' and document '{}'", sessionId.getId(), documentId.getFullId()));
        } catch (Exception ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_GENERAL_ACCESS_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to filter document index by session '{}' and document '{}'", sessionId.getId(), documentId.getFullId()));
        }
    }


    /**
     *
     * Shuts down the Redis storage with respect to cluster mode.
     * In cluster mode, it skips the global cleanup.
     *
     * @param isClusterMode If true, skip the cleanup
     */
    @Override
    public void shutdown(boolean isClusterMode) {
        // In cluster mode the method returns before touching Redis or the id generator, leaving
        // both as they are.
        if (isClusterMode) {
            return;
        }

        // When the client reports it is down, nothing is deleted and, because this return comes
        // before the try block, the id generator is not shut down either.
        if (getClient().isDown()) {
            LOGGER.warn("The document storage cannot be shut down properly because the client connection has been disconnected.");
            return;
        }

        try {
            // Every indexed key across all sessions in this namespace is removed, not just one
            // session's keys.
            Set<DocumentKey> allDocuments = documentIndex.readAll();
            if (!allDocuments.isEmpty()) {
                // All deletes are queued into one batch and sent in a single execute, rather than
                // as one round trip per key.
                RBatch removeAllDocumentsBatch = redisClient.getClient().createBatch();
                for (DocumentKey documentKey : allDocuments) {
                    removeAllDocumentsBatch.getBucket(documentKeyName.dataKeyFor(documentKey), codec).deleteAsync();
                    // Each key is removed from the index in the same batch that deletes its data
                    // bucket, so a fully successful batch leaves no index entry pointing at a
                    // deleted bucket.
                    removeAllDocumentsBatch.getSet(documentKeyName.indexKey()).removeAsync(documentKey);
                }
                BatchResult<?> batchResult = removeAllDocumentsBatch.execute();
                // Redisson reports per-command failures as Throwable entries in the batch
                // responses, so one failed delete is enough to keep the index set.
                boolean hasErrors = batchResult.getResponses().stream().anyMatch(r -> r instanceof Throwable);
                // isEmpty asks Redis again, so if another writer added a key after the batch ran,
                // the set and that new entry are kept.
                if (!hasErrors && documentIndex.isEmpty()) {
                    // Delete the set if it is empty
                    documentIndex.delete();
                }
            }
        } catch (Exception ex) {
            // Failures are only logged; shutdown never throws, and the id generator is still shut
            // down in the finally block.
            LOGGER.error("Failed to shutdown document storage properly: {}", ex.getMessage());
        } finally {
            // Reached on every path that enters the try block, whether or not the cleanup
            // succeeded.
            if(documentIdGenerator != null) {
                documentIdGenerator.shutdown();
            }
        }
    }

    /**
     * This name is added as the first parameter of most error results built in this class.
     */
    @Override
    @NotNull
    public String getProviderName() {
        return "REDIS";
    }

    @NotNull
    @Override
    public DocumentInfo switchActiveHistory(@NotNull DocumentKey documentKey) throws ResultException {
        try {
            // Reads the requested revision as given before the active revision changes, so a failed
            // switch leaves the active revision as it was. A key without a history id reads revision 1.
            DocumentInfo documentInfo = fetchDocument(DocumentKey.create(documentKey.getSessionId(), RefDocumentId.create(
                    documentKey.getDocumentId().getId(), documentKey.getDocumentId().getHistoryId().getId())));
            // Runs only after the fetch above succeeded, so a requested revision that does not
            // exist throws before the active revision is moved.
            documentIdGenerator.changeActiveRevision(documentKey);
            return documentInfo;
        } catch (ResultException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_GENERAL_ACCESS_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to switch active history for document '{}'", documentKey));
        }
    }

    @Override
    @NotNull
    public DocumentInfo fetchDocument(@NotNull DocumentKey documentKey) throws ResultException {
        try {
            DocumentInfo documentInfo;
            // A key that names a revision loads exactly that revision; a key without one loads
            // whatever revision the id generator marks as active.
            if (documentKey.getDocumentId().hasHistoryId()) {
                // Revision 1 is stored under the bare base id, so a request for history id 1 is
                // mapped back to the base id to find the same bucket that createDocument and
                // updateCache write.
                DocumentId documentId = RefDocumentId.parse(
                        documentKey.getDocumentId().getHistoryId().getId() == 1 ?
                                documentKey.getDocumentId().getId() :
                                documentKey.getDocumentId().getFullId()
                );

                DocumentKey resolvedKey = DocumentKey.create(documentKey.getSessionId(), documentId);
                documentInfo = getDocumentBucket(resolvedKey).get();
                // A missing bucket for an explicitly named revision is reported as an invalid
                // history id rather than an invalid document id.
                if (documentInfo == null) {
                    throw new ResultException(Result
                            .build(Error.WEBSERVICE_INVALID_HISTORY_ID));
                }
            } else {
                // The active revision comes from the id generator, not from Redis data, so the two
                // must agree for this lookup to find a bucket.
                HistoryId historyId = documentIdGenerator.getActiveRevision(documentKey);
                // Example: base id "abc" with active revision 4 is parsed as "abc-4"; when no
                // active revision is set, the bare "abc" is used, which is where revision 1 lives.
                DocumentId documentId = RefDocumentId.parse(documentKey.getDocumentId().getId() + (historyId.isSet() ? "-" + historyId.getId() : ""));

                DocumentKey resolvedKey = DocumentKey.create(documentKey.getSessionId(), documentId);
                documentInfo = getDocumentBucket(resolvedKey).get();
                if (documentInfo == null) {
                    throw new ResultException(Result
                            .build(Error.WEBSERVICE_INVALID_DOCUMENT_ID));
                }
            }

            return documentInfo;
        } catch (ResultException ex) {
            throw ex;
        } catch (RedisException ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_REMOTE_CONNECTION_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to fetch document '{}'", documentKey));
        } catch (Exception ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_GENERAL_ACCESS_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to fetch document '{}'", documentKey));
        }
    }

    /**
     * A helper method to retrieve document infos for a session.
     *
     * @param keySupplier A supplier for the session document keys.
     * @param infoAccumulator A consumer for the accumulation of document infos.
     * @return A read result with the fetched document info and the session document keys.
     * @throws ResultException If an error occurs during the fetching process.
     */
    private ReadResult fetchSessionDocuments(@NotNull final DocumentKeySupplier keySupplier,
                                             @NotNull final DocumentInfoAccumulator infoAccumulator) throws ResultException {

        // The supplier may itself throw a ResultException, which propagates unchanged to the
        // caller.
        final Set<DocumentKey> sessionDocuments = keySupplier.get();

        // An empty match returns two empty, mutable lists without creating a batch, so callers can
        // still sort or add to them.
        if (sessionDocuments.isEmpty()) {
            return new ReadResult(new ArrayList<>(), new ArrayList<>());
        }

        final RBatch fetchDocumentsBatch = redisClient.getClient().createBatch();
        final List<RFuture<DocumentInfo>> futures = new ArrayList<>();
        // The set is copied into a list so that index i links each future to the key it was issued
        // for, both in the loop below and in the error message.
        final List<DocumentKey> orderedKeys = new ArrayList<>(sessionDocuments);

        for (DocumentKey key : orderedKeys) {
            RBucketAsync<DocumentInfo> bucketAsync = fetchDocumentsBatch.getBucket(documentKeyName.dataKeyFor(key), codec);
            futures.add(bucketAsync.getAsync());
        }

        // Execute sends every queued GET at once; the futures are complete once it returns, so the
        // get calls below do not wait on Redis one by one.
        fetchDocumentsBatch.execute();

        List<DocumentInfo> documentInfoList = new ArrayList<>();

        // Futures are read in the same order the keys were queued, and the first failure aborts
        // the whole read with that key's full id in the message.
        for (int i = 0; i < futures.size(); i++) {
            try {
                DocumentInfo documentInfo = futures.get(i).get();
                // The accumulator decides what is kept; a bucket that has vanished arrives as
                // null, so documentInfos can be shorter than orderedKeys.
                infoAccumulator.accept(documentInfo, documentInfoList);
            } catch (Exception ex) {
                throw new ResultException(Result
                        .build(Error.DOCUMENT_STORAGE_GENERAL_ACCESS_ERROR, ex)
                        .addParameter(getProviderName())
                        .addParameter("Failed to asynchronously fetch the document '{}'", orderedKeys.get(i).getDocumentId().getFullId()), Level.DEBUG);
            }
        }

        // orderedKeys holds every key that matched the index, including ones whose bucket was null
        // or filtered out, which lets the removal methods also clear index entries left without
        // data.
        return new ReadResult(documentInfoList, orderedKeys);
    }

    @NotNull
    @Override
    public List<DocumentInfo> fetchDocuments(@NotNull SessionId sessionId, boolean includeHistory) throws ResultException {

        try {
            // Null buckets, such as index entries whose data is gone, are dropped here, so they
            // never reach the sorting or de-duplication below.
            ReadResult readResult = fetchSessionDocuments(() -> filterIndexBySession(sessionId), (documentInfo, documentInfoList) -> {
                if (documentInfo != null) {
                    documentInfoList.add(documentInfo);
                }
            });

            List<DocumentInfo> documentInfoList = readResult.documentInfos();

            // With history, every stored revision of every document in the session is returned in
            // one list sorted by ascending history id, so revisions of different documents are
            // interleaved.
            if (includeHistory) {
                documentInfoList.sort(Comparator.comparingInt(DocumentInfo::getHistoryId));
                return documentInfoList;
            } else {
                // Groups revisions by base id; which revision is kept for each id does not matter,
                // because only its base id is used below to load the active revision.
                Map<String, DocumentInfo> uniqueDocuments = new HashMap<>();

                for (DocumentInfo documentInfo : documentInfoList) {
                    String docId = documentInfo.getDocument().getId();
                    if (!uniqueDocuments.containsKey(docId)) {
                        uniqueDocuments.put(docId, documentInfo);
                    }
                }

                List<DocumentInfo> activeDocuments = new ArrayList<>();
                // HashMap iteration order is unspecified, so the order of the returned documents
                // is not stable between calls.
                for (DocumentInfo documentInfo : uniqueDocuments.values()) {
                    try {
                        DocumentKey documentKey = DocumentKey.create(sessionId,
                                RefDocumentId.create(documentInfo.getDocument().getId()));

                        // fetchDocument with a bare base id resolves the active revision, so one
                        // extra Redis read is made per distinct document.
                        activeDocuments.add(fetchDocument(documentKey));
                    } catch (Exception ex) {
                        // This catch also catches the ResultException thrown by fetchDocument, so
                        // an invalid-id error here reaches the caller wrapped as a general access
                        // error.
                        throw new ResultException(Result
                                .build(Error.DOCUMENT_STORAGE_GENERAL_ACCESS_ERROR, ex)
                                .addParameter(getProviderName())
                                .addParameter("Failed to fetch active document '{}'", documentInfo.getDocument().getId()), Level.DEBUG);
                    }
                }
                return activeDocuments;
            }
        } catch (ResultException ex) {
            throw ex;
        } catch (RedisException ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_REMOTE_CONNECTION_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to fetch documents for session '{}'", sessionId.getId()), Level.DEBUG);
        } catch (Exception ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_GENERAL_ACCESS_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to fetch documents for session '{}'", sessionId.getId()), Level.DEBUG);
        }
    }

    @NotNull
    @Override
    public List<DocumentInfo> fetchParentDocuments(@NotNull DocumentKey documentKey) throws ResultException {

        try {
            // Loads every document in the session and keeps those whose parent id equals the base
            // id of the given key, so children of any revision of that document are returned.
            ReadResult readResult = fetchSessionDocuments(() -> filterIndexBySession(documentKey.getSessionId()), (documentInfo, documentInfoList) -> {
                if (documentInfo != null && documentInfo.getParentDocumentId().equals(documentKey.getDocumentId().getId())) {
                    documentInfoList.add(documentInfo);
                }
            });

            // Children are returned in ascending history id order, and the list is empty when none
            // match.
            readResult.documentInfos.sort(Comparator.comparingInt(DocumentInfo::getHistoryId));
            return readResult.documentInfos;
        } catch (ResultException ex) {
            throw ex;
        } catch (RedisException ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_REMOTE_CONNECTION_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to fetch parent documents for '{}'", documentKey), Level.DEBUG);
        } catch (Exception ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_GENERAL_ACCESS_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to fetch parent documents for '{}'", documentKey), Level.DEBUG);
        }
    }

    @NotNull
    @Override
    public List<DocumentInfo> removeSession(@NotNull SessionId sessionId) throws ResultException {
        // With an event manager set, nothing is deleted here and the caller gets an empty list
        // instead of the removed documents.
        if (eventManager != null) {
            eventManager.enqueueMessage(StorageStreamEvent.create(sessionId));
            return new ArrayList<>();
        }

        try {
            // The session's id state in the generator is dropped before the documents are read and
            // deleted, so an exception below leaves the documents in Redis with their id state
            // already removed.
            documentIdGenerator.removeId(sessionId);
            ReadResult readResult = fetchSessionDocuments(() -> filterIndexBySession(sessionId), (documentInfo, documentInfoList) -> {
                if (documentInfo != null) {
                    documentInfoList.add(documentInfo);
                }
            });

            RBatch deleteDocumentsInSessionBatch = redisClient.getClient().createBatch();
            // Uses orderedKeys rather than the returned infos, so index entries whose bucket is
            // already missing are removed as well.
            for (DocumentKey key : readResult.orderedKeys) {
                deleteDocumentsInSessionBatch.getSet(documentKeyName.indexKey()).removeAsync(key);
                deleteDocumentsInSessionBatch.getBucket(documentKeyName.dataKeyFor(key), codec).deleteAsync();
            }

            try {
                // Only connection errors from the batch are rewrapped here with the session id;
                // any other exception goes to the outer handlers.
                deleteDocumentsInSessionBatch.execute();
            } catch (RedisException ex) {
                throw new ResultException(Result.build(Error.DOCUMENT_STORAGE_REMOTE_CONNECTION_ERROR, ex)
                        .addParameter(getProviderName())
                        .addParameter("Failed to execute batch for removing session '{}'", sessionId.getId()), Level.DEBUG);
            }

            // Returns the documents as they were read before deletion, so the caller can still act
            // on them, for example on their storage ids.
            return readResult.documentInfos;
        } catch (ResultException ex) {
            throw ex;
        } catch (RedisException ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_REMOTE_CONNECTION_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to remove session '{}'", sessionId.getId()), Level.DEBUG);
        } catch (Exception ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_GENERAL_ACCESS_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to remove session '{}'", sessionId.getId()), Level.DEBUG);
        }
    }

    @NotNull
    @Override
    public List<DocumentInfo> removeDocument(@NotNull DocumentKey documentKey) throws ResultException {
        // As with removeSession, a set event manager turns this call into an enqueue with an empty
        // result.
        if (eventManager != null) {
            eventManager.enqueueMessage(StorageStreamEvent.create(documentKey));
            return new ArrayList<>();
        }

        try {
            // The generator's revision state for this document is dropped first, before its
            // buckets are read and deleted.
            documentIdGenerator.removeId(documentKey);
            // Matches by base id, so every revision of the document in the session is removed, not
            // just the one named in the key.
            ReadResult readResult = fetchSessionDocuments(() -> filterIndexByDocument(documentKey.getSessionId(), documentKey.getDocumentId()), (documentInfo, documentInfoList) -> {
                if (documentInfo != null) {
                    documentInfoList.add(documentInfo);
                }
            });

            RBatch removeDocumentsBatch = redisClient.getClient().createBatch();
            for (DocumentKey key : readResult.orderedKeys) {
                removeDocumentsBatch.getSet(documentKeyName.indexKey()).removeAsync(key);
                removeDocumentsBatch.getBucket(documentKeyName.dataKeyFor(key), codec).deleteAsync();
            }

            try {
                removeDocumentsBatch.execute();
            } catch (RedisException ex) {
                throw new ResultException(Result.build(Error.DOCUMENT_STORAGE_REMOTE_CONNECTION_ERROR, ex)
                        .addParameter(getProviderName())
                        .addParameter("Failed to execute batch for removing document '{}'", documentKey));
            }

            // Holds the removed revisions that still had data; keys whose bucket was already gone
            // are removed from the index but do not appear in this list.
            return readResult.documentInfos;
        } catch (ResultException ex) {
            throw ex;
        } catch (RedisException ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_REMOTE_CONNECTION_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to remove document '{}'", documentKey), Level.DEBUG);
        } catch (Exception ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_GENERAL_ACCESS_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to remove document '{}'", documentKey), Level.DEBUG);
        }
    }

    @NotNull
    @Override
    public DocumentInfo createResponseDocument(@NotNull final DocumentKey documentKey, @NotNull final DocumentInfo parentDocumentInfo) throws ResultException {

        try {
            // In case of no-history mode we will return the requested document as a response document, not copying
            if (!parentDocumentInfo.isUseHistory()) {
                return parentDocumentInfo;
            }

            // The new revision is generated from the parent's document id, not from the caller's
            // key, so only the caller's session id is taken from documentKey.
            DocumentId parentDocId = parentDocumentInfo.getDocument();
            DocumentId responseDocumentId = this.documentIdGenerator.generateRevision(
                    DocumentKey.create(documentKey.getSessionId(), parentDocId)
            );

            // The response starts from the parent's metadata under the new revision id; the
            // parent's own bucket is not modified.
            DocumentInfo responseDocumentInfo = DocumentInfo.createResponse(responseDocumentId, parentDocumentInfo);
            DocumentKey responseDocumentKey = DocumentKey.create(documentKey.getSessionId(), responseDocumentInfo.getDocument());

            // The lock guards the new response key, not the parent, so writes to the parent are
            // not blocked while the response is stored.
            RLock lock = redisClient.getClient().getLock(documentKeyName.lockKeyFor(responseDocumentKey));
            try {
                // Waits at most lockTimeout milliseconds; lockLeaseTime is passed straight to
                // Redisson, where -1 leaves the expiry to Redisson instead of a fixed lease.
                if (lock.tryLock(lockTimeout, lockLeaseTime, TimeUnit.MILLISECONDS)) {
                    try {
                        RBatch createResponseBatch = redisClient.getClient().createBatch();
                        createResponseBatch.getSet(documentKeyName.indexKey()).addAsync(responseDocumentKey);
                        createResponseBatch.getBucket(documentKeyName.dataKeyFor(responseDocumentKey), codec).setAsync(responseDocumentInfo);

                        try {
                            createResponseBatch.execute();
                        } catch (RedisException ex) {
                            throw new ResultException(Result
                                    .build(Error.DOCUMENT_STORAGE_REMOTE_CONNECTION_ERROR, ex)
                                    .addParameter("Failed to execute batch for creating response document '{}'", documentKey));
                        }

                        return responseDocumentInfo;
                    } finally {
                        // Checking ownership before unlocking avoids an
                        // IllegalMonitorStateException if the lease has expired and the lock is no
                        // longer held by this thread.
                        if (lock.isHeldByCurrentThread()) {
                            lock.unlock();
                        }
                    }
                } else {
                    // A lock timeout throws without writing anything; the revision id generated
                    // above has already been taken from the generator by this point.
                    throw new ResultException(Result
                            .build(Error.DOCUMENT_STORAGE_GENERAL_ACCESS_ERROR)
                            .addParameter("Unable to acquire lock for creating response document '{}'", responseDocumentKey));
                }
            } catch (InterruptedException ex) {
                // Restores the thread's interrupt flag before converting the interruption into a
                // ResultException, so code further up can still see it.
                Thread.currentThread().interrupt();
                throw new ResultException(Result
                        .build(Error.DOCUMENT_STORAGE_REMOTE_CONNECTION_ERROR)
                        .addParameter("Interrupted while acquiring lock"));
            }
        } catch (ResultException ex) {
            throw ex;
        } catch (RedisException ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_REMOTE_CONNECTION_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to create response document '{}'", documentKey), Level.DEBUG);
        } catch (Exception ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_GENERAL_ACCESS_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to create response document '{}'", documentKey), Level.DEBUG);
        }
    }

    @NotNull
    @Override
    public DocumentInfo createDocument(@NotNull SessionId sessionId, boolean useHistory) throws ResultException {
        try {
            // New documents carry only the history flag and their id; every other property is set
            // later through updateDocument.
            DocumentInfo documentInfo = new DocumentInfo();
            documentInfo.setUseHistory(useHistory);
            // The generator hands out the id before the lock is taken, and the lock is then keyed
            // by that freshly generated id.
            documentInfo.setFullQualifiedId(this.documentIdGenerator.generateId(sessionId));
            DocumentKey documentKey = DocumentKey.create(sessionId, documentInfo.getDocument());

            RLock lock = redisClient.getClient().getLock(documentKeyName.lockKeyFor(documentKey));
            try {
                if (lock.tryLock(lockTimeout, lockLeaseTime, TimeUnit.MILLISECONDS)) {
                    try {
                        RBatch createDocumentBatch = redisClient.getClient().createBatch();

                        // Adding to the index and writing the bucket go out in one batch, so the
                        // document is readable and listed once execute returns.
                        createDocumentBatch.getSet(documentKeyName.indexKey()).addAsync(documentKey);
                        createDocumentBatch.getBucket(documentKeyName.dataKeyFor(documentKey), codec).setAsync(documentInfo);

                        try {
                            createDocumentBatch.execute();
                        } catch (RedisException ex) {
                            // Unlike the other batch failures in this class, this result is built
                            // without the RedisException as its cause.
                            throw new ResultException(Result
                                    .build(Error.DOCUMENT_STORAGE_REMOTE_CONNECTION_ERROR)
                                    .addParameter("Failed to execute batch for creating document '{}'", documentKey));
                        }
                        return documentInfo;

                    } finally {
                        if (lock.isHeldByCurrentThread()) {
                            lock.unlock();
                        }
                    }
                } else {
                    throw new ResultException(Result
                            .build(Error.DOCUMENT_STORAGE_GENERAL_ACCESS_ERROR)
                            .addParameter("Unable to acquire lock for document '{}'", documentKey));
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new ResultException(Result
                        .build(Error.DOCUMENT_STORAGE_REMOTE_CONNECTION_ERROR)
                        .addParameter("Interrupted while acquiring lock"));
            }
        } catch (ResultException ex) {
            throw ex;
        } catch (RedisException ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_REMOTE_CONNECTION_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to create document for session '{}'", sessionId.getId()), Level.DEBUG);
        } catch (Exception ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_GENERAL_ACCESS_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to create document for session '{}'", sessionId.getId()), Level.DEBUG);
        }
    }

    @NotNull
    @Override
    public List<DocumentHistoryEntry> fetchHistory(@NotNull DocumentKey documentKey) throws ResultException {
        try {
            // The active revision is read once, before the documents, and every entry is compared
            // against it.
            HistoryId historyId = documentIdGenerator.getActiveRevision(documentKey);
            // No active revision counts as revision 1, the revision stored under the bare base id.
            int activeId = historyId.isSet() ? historyId.getId() : 1;

            // Only revisions stored with history enabled are listed, so a document created without
            // history returns an empty list.
            ReadResult readResult = fetchSessionDocuments(() -> filterIndexByDocument(documentKey.getSessionId(), documentKey.getDocumentId()), (documentInfo, documentInfoList) -> {
                if (documentInfo != null && documentInfo.isUseHistory()) {
                    documentInfoList.add(documentInfo);
                }
            });

            // Entries are ordered by their id in ascending order, and each is built with the same
            // active id so that the current revision can be marked.
            return readResult.documentInfos
                    .stream()
                    .map(documentInfo -> DocumentHistoryEntry.from(documentInfo, activeId))
                    .sorted(Comparator.comparingInt(DocumentHistoryEntry::getId))
                    .collect(Collectors.toList());
        } catch (ResultException ex) {
            throw ex;
        } catch (RedisException ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_REMOTE_CONNECTION_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to fetch history for '{}'", documentKey), Level.DEBUG);
        } catch (Exception ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_GENERAL_ACCESS_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to fetch history for '{}'", documentKey), Level.DEBUG);
        }
    }

    @NotNull
    @Override
    public DocumentHistoryEntry fetchHistoryEntry(@NotNull DocumentKey documentKey) throws ResultException {
        try {
            // Resolves the revision the same way as fetchDocument, so a key without a history id
            // yields the active revision's entry.
            DocumentInfo documentInfo = fetchDocument(documentKey);

            // Read after the fetch, so an invalid key fails before the generator is asked for the
            // active revision.
            HistoryId historyId = documentIdGenerator.getActiveRevision(documentKey);
            int activeId = historyId.isSet() ? historyId.getId() : 1;

            return DocumentHistoryEntry.from(documentInfo, activeId);
        } catch (ResultException ex) {
            throw ex;
        } catch (RedisException ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_REMOTE_CONNECTION_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to fetch history entry '{}'", documentKey), Level.DEBUG);
        } catch (Exception ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_GENERAL_ACCESS_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to fetch history entry '{}'", documentKey), Level.DEBUG);
        }
    }

    @NotNull
    @Override
    public DocumentInfo updateDocument(@NotNull DocumentKey documentKey, @NotNull List<DocumentProperty<?>> documentProperties) throws ResultException {
        try {
            // This lock is keyed by the caller's key, while updateCache below locks the key built
            // from the stored document id; Redisson locks are reentrant, so when both name the
            // same lock the nested tryLock succeeds for this thread.
            RLock lock = redisClient.getClient().getLock(documentKeyName.lockKeyFor(documentKey));
            try {
                if (lock.tryLock(lockTimeout, lockLeaseTime, TimeUnit.MILLISECONDS)) {
                    try {
                        // Fetching inside the lock means the properties are applied to the latest
                        // stored copy of the resolved revision.
                        DocumentInfo documentInfo = fetchDocument(documentKey);
                        // Properties are applied in list order, so when one type appears twice the
                        // later value wins; types not listed in the switch are ignored.
                        for (DocumentProperty<?> documentProperty : documentProperties) {
                            switch (documentProperty.getType()) {
                                case PASSWORD:
                                    documentInfo.setPasswords(documentProperty.getValue(IPasswordExtended.class));
                                    // Only a password change is also written to file storage
                                    // metadata, keyed by the document's storage id, and it is
                                    // written once per PASSWORD property before the Redis write
                                    // below.
                                    fileStorage.updateMetadata(documentInfo.getStorageId(), documentInfo);
                                    break;
                                case OPERATION:
                                    documentInfo.setOperation(documentProperty.getValue(String.class));
                                    break;
                                case FILENAME:
                                    documentInfo.setFileName(documentProperty.getValue(String.class));
                                    break;
                                case MIME_TYPE:
                                    documentInfo.setMimeType(documentProperty.getValue(MediaType.class));
                                    break;
                                case PARENT_ID:
                                    documentInfo.setParentDocumentId(documentProperty.getValue(String.class));
                                    break;
                                case HISTORY:
                                    documentInfo.setUseHistory(documentProperty.getValue(Boolean.class));
                                    break;
                                case EXTENSION:
                                    documentInfo.setFileExtension(documentProperty.getValue(String.class));
                                    break;
                                default:
                                    //NOP, do nothing
                            }
                        }
                        // The write target comes from the fetched document's own id, so an update
                        // through a bare base id is saved into the active revision's bucket.
                        DocumentKey documentKeyUpdate = DocumentKey.create(documentKey.getSessionId(), documentInfo.getDocument());
                        updateCache(documentKeyUpdate, documentInfo);

                        return documentInfo;
                    } finally {
                        if (lock.isHeldByCurrentThread()) {
                            lock.unlock();
                        }
                    }
                } else {
                    // A lock timeout here is reported as an invalid document id rather than as an
                    // access error.
                    throw new ResultException(Result
                            .build(Error.WEBSERVICE_INVALID_DOCUMENT_ID)
                            .addParameter("Unable to acquire lock for updating document '{}'", documentKey));
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new ResultException(Result
                        .build(Error.DOCUMENT_STORAGE_REMOTE_CONNECTION_ERROR)
                        .addParameter("Interrupted while acquiring lock"));
            }
        } catch (ResultException ex) {
            throw ex;
        } catch (RedisException ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_REMOTE_CONNECTION_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to update document '{}'", documentKey), Level.DEBUG);
        } catch (Exception ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_GENERAL_ACCESS_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to update document '{}'", documentKey), Level.DEBUG);
        }
    }

    @Override
    public void updateCache(@NotNull DocumentKey documentKey, @NotNull DocumentInfo documentInfo) throws ResultException {
        try {
            // Locks on the key as given, which may name history id 1 even though the data is
            // written under the normalized key below.
            RLock lock = this.redisClient.getClient().getLock(documentKeyName.lockKeyFor(documentKey));
            try {
                if (lock.tryLock(lockTimeout, lockLeaseTime, TimeUnit.MILLISECONDS)) {
                    try {
                        // Applies the same rule as fetchDocument: history id 1 is saved under the
                        // bare base id, any other revision under its full id.
                        DocumentId documentId = RefDocumentId.parse(documentKey.getDocumentId().getHistoryId().getId() == 1 ? documentKey.getDocumentId().getId() : documentKey.getDocumentId().getFullId());
                        DocumentKey normalizedKey = DocumentKey.create(documentKey.getSessionId(), documentId);

                        RBatch updateCacheBatch = this.redisClient.getClient().createBatch();
                        updateCacheBatch.getBucket(documentKeyName.dataKeyFor(normalizedKey), codec).setAsync(documentInfo);
                        // Adding to a Redis set is idempotent, so writing an existing document
                        // again leaves a single index entry.
                        updateCacheBatch.getSet(documentKeyName.indexKey()).addAsync(normalizedKey);

                        try {
                            updateCacheBatch.execute();
                        } catch (RedisException ex) {
                            throw new ResultException(Result
                                    .build(Error.DOCUMENT_STORAGE_REMOTE_CONNECTION_ERROR, ex)
                                    .addParameter("Failed to execute batch for updating document '{}'", documentKey));
                        }
                    } finally {
                        if (lock.isHeldByCurrentThread()) {
                            lock.unlock();
                        }
                    }
                } else {
                    throw new ResultException(Result
                            .build(Error.DOCUMENT_STORAGE_GENERAL_ACCESS_ERROR)
                            .addParameter("Unable to acquire lock for updating document '{}'", documentKey));
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new ResultException(Result
                        .build(Error.DOCUMENT_STORAGE_REMOTE_CONNECTION_ERROR)
                        .addParameter("Interrupted while acquiring lock"));
            }
        } catch (ResultException ex) {
            throw ex;
        } catch (RedisException ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_REMOTE_CONNECTION_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to update cache document '{}'", documentKey), Level.DEBUG);
        } catch (Exception ex) {
            throw new ResultException(Result
                    .build(Error.DOCUMENT_STORAGE_GENERAL_ACCESS_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Failed to update cache document '{}'", documentKey), Level.DEBUG);
        }
    }

    @Override
    public int getDocumentCount() {
        try {
            // Counts every revision in the shared index across all sessions, not distinct
            // documents.
            return documentIndex.size();
        } catch (Exception ex) {
            // Any failure, including a lost connection, is reported as zero documents instead of
            // an exception.
            return 0;
        }
    }

    @NotNull
    @Override
    public InMemoryStorageClient<?, ?> getClient() {
        // The same client is used by shutdown to check whether the connection is down before
        // cleaning up.
        return redisClient;
    }

    @Override
    public boolean isEventManagerSupported() {
        // Always true for this storage, which accepts an EventManager through setEventManager.
        return true;
    }

    @NotNull
    @Override
    public HealthStatus probe(@NotNull StorageProviderCheck storageProviderCheck) {
        // The given check is not used; the result is whatever health state the Redis client
        // currently reports.
        return redisClient.getHealthState();
    }

    /**
     * Pairs the documents kept by the accumulator with every key that matched, in batch order; the
     * two lists need not have the same length.
     */
    private record ReadResult(List<DocumentInfo> documentInfos, List<DocumentKey> orderedKeys) {}

    /**
     * Like Supplier but allowed to throw ResultException, so the index filters can pass their own
     * errors through fetchSessionDocuments.
     */
    @FunctionalInterface
    private interface DocumentKeySupplier{
        Set<DocumentKey> get() throws ResultException;
    }

    /**
     * Receives each fetched bucket, possibly null, together with the output list and adds to it
     * only what the caller wants kept.
     */
    @FunctionalInterface
    private interface DocumentInfoAccumulator {
        void accept(@Nullable DocumentInfo documentInfo, @NotNull List<DocumentInfo> documentInfos);
    }
}
