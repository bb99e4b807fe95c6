/*
 * Pairs a session id with a document id into a value key. Its equality and hash cover both parts,
 * so two keys built from equal ids match in maps and sets.
 */
package net.mimefen.document;

import java.util.Objects;

import net.mimefen.id.SessionId;
import net.mimefen.ws.rest.document.id.DocumentId;

import org.jetbrains.annotations.NotNull;

/**
 * Key of a stored document: the session it belongs to and its document id.
 */
public final class DocumentKey {

    private SessionId sessionId;
    private DocumentId documentId;

    private DocumentKey() {
        // for deserialization
    }

    private DocumentKey(@NotNull SessionId sessionId, @NotNull DocumentId documentId) {
        this.sessionId = sessionId;
        this.documentId = documentId;
    }

    @NotNull
    public static DocumentKey create(@NotNull SessionId sessionId, @NotNull DocumentId documentId) {
        return new DocumentKey(sessionId, documentId);
    }

    @NotNull
    public SessionId getSessionId() {
        return sessionId;
    }

    @NotNull
    public DocumentId getDocumentId() {
        return documentId;
    }

    @Override
    public boolean equals(Object other) {
        // Objects.equals tolerates the null fields of a key made by the no-argument constructor;
        // the instanceof pattern also rejects null and other types.
        return other instanceof DocumentKey that && Objects.equals(sessionId, that.sessionId)
                && Objects.equals(documentId, that.documentId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionId, documentId);
    }

    /**
     * Example: "session 00ff, document abc-3".
     */
    @Override
    public String toString() {
        // Unlike equals and hashCode, this throws NullPointerException while either field is still
        // null.
        return "session " + sessionId.getId() + ", document " + documentId.getFullId();
    }
}
