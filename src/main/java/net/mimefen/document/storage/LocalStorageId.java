package net.mimefen.document.storage;

import net.mimefen.id.SessionId;
import net.mimefen.ws.rest.document.id.DocumentId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Names the files of a session, or of one document of a session, in a file storage.
 */
public final class LocalStorageId {

    private final SessionId sessionId;
    @Nullable
    private final DocumentId documentId;

    private LocalStorageId(@NotNull SessionId sessionId, @Nullable DocumentId documentId) {
        this.sessionId = sessionId;
        this.documentId = documentId;
    }

    @NotNull
    public static LocalStorageId create(@NotNull SessionId sessionId) {
        return new LocalStorageId(sessionId, null);
    }

    @NotNull
    public static LocalStorageId create(@NotNull SessionId sessionId, @NotNull DocumentId documentId) {
        return new LocalStorageId(sessionId, documentId);
    }

    @NotNull
    public SessionId getSessionId() {
        return sessionId;
    }

    /**
     * Null when the whole session is meant.
     */
    @Nullable
    public DocumentId getDocumentId() {
        return documentId;
    }
}
