/*
 * Declares what a store of document metadata offers, keyed by a DocumentKey or, for whole
 * sessions, by a SessionId. It covers creating documents and response revisions, fetching them and
 * their history, updating them, switching the active revision and removing documents or sessions.
 * It also covers health probing and shutdown. The data operations report failure as
 * ResultException; shutdown, the name, count, client and probe members declare none.
 */
package net.mimefen.document;

import java.util.List;

import net.mimefen.document.property.DocumentProperty;
import net.mimefen.document.storage.InMemoryStorageClient;
import net.mimefen.id.SessionId;
import net.mimefen.provider.StorageProviderCheck;
import net.mimefen.result.ResultException;
import net.mimefen.server.status.HealthStatus;

import org.jetbrains.annotations.NotNull;

/**
 * Storage of document metadata and its revisions.
 */
public interface DocumentStorage {

    void shutdown(boolean isClusterMode);

    @NotNull String getProviderName();

    @NotNull DocumentInfo switchActiveHistory(@NotNull DocumentKey documentKey) throws ResultException;

    @NotNull DocumentInfo fetchDocument(@NotNull DocumentKey documentKey) throws ResultException;

    @NotNull List<DocumentInfo> fetchDocuments(@NotNull SessionId sessionId, boolean includeHistory) throws ResultException;

    @NotNull List<DocumentInfo> fetchParentDocuments(@NotNull DocumentKey documentKey) throws ResultException;

    @NotNull List<DocumentInfo> removeSession(@NotNull SessionId sessionId) throws ResultException;

    @NotNull List<DocumentInfo> removeDocument(@NotNull DocumentKey documentKey) throws ResultException;

    @NotNull DocumentInfo createResponseDocument(@NotNull DocumentKey documentKey, @NotNull DocumentInfo parentDocumentInfo) throws ResultException;

    @NotNull DocumentInfo createDocument(@NotNull SessionId sessionId, boolean useHistory) throws ResultException;

    @NotNull List<DocumentHistoryEntry> fetchHistory(@NotNull DocumentKey documentKey) throws ResultException;

    @NotNull DocumentHistoryEntry fetchHistoryEntry(@NotNull DocumentKey documentKey) throws ResultException;

    /**
     * Takes only the changes, each a DocumentProperty type with its value, rather than a whole
     * DocumentInfo.
     */
    @NotNull DocumentInfo updateDocument(@NotNull DocumentKey documentKey, @NotNull List<DocumentProperty<?>> documentProperties) throws ResultException;

    /**
     * Takes a complete DocumentInfo for the key, unlike updateDocument.
     */
    void updateCache(@NotNull DocumentKey documentKey, @NotNull DocumentInfo documentInfo) throws ResultException;

    int getDocumentCount();

    /**
     * Exposes the in-memory client, whose health state and shutdown InMemoryStorageClient manages.
     */
    @NotNull InMemoryStorageClient<?, ?> getClient();

    boolean isEventManagerSupported();

    @NotNull HealthStatus probe(@NotNull StorageProviderCheck storageProviderCheck);
}
