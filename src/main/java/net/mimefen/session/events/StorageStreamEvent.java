package net.mimefen.session.events;

import java.util.LinkedHashMap;
import java.util.Map;

import net.mimefen.document.DocumentKey;
import net.mimefen.id.SessionId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Event of the storage stream: a session, or one document of it with all its revisions, is to be
 * removed.
 */
public class StorageStreamEvent {

    private SessionId sessionId;
    /**
     * Base id of the document; null when the whole session is meant.
     */
    @Nullable
    private String documentId;

    private StorageStreamEvent() {
        // for deserialization
    }

    private StorageStreamEvent(@NotNull SessionId sessionId, @Nullable String documentId) {
        this.sessionId = sessionId;
        this.documentId = documentId;
    }

    @NotNull
    public static StorageStreamEvent create(@NotNull SessionId sessionId) {
        return new StorageStreamEvent(sessionId, null);
    }

    @NotNull
    public static StorageStreamEvent create(@NotNull DocumentKey documentKey) {
        return new StorageStreamEvent(documentKey.getSessionId(), documentKey.getDocumentId().getId());
    }

    @Nullable
    public SessionId getSessionId() {
        return sessionId;
    }

    @Nullable
    public String getDocumentId() {
        return documentId;
    }

    /**
     * The event as a map of texts, e.g. for the dead-letter queue.
     */
    @NotNull
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("sessionId", sessionId == null ? "" : sessionId.getId());
        map.put("documentId", documentId == null ? "" : documentId);
        return map;
    }

    @Override
    public String toString() {
        return toMap().toString();
    }
}
