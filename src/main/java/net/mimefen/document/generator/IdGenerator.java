package net.mimefen.document.generator;

import net.mimefen.document.DocumentKey;
import net.mimefen.id.SessionId;
import net.mimefen.result.ResultException;
import net.mimefen.ws.rest.document.id.DocumentId;
import net.mimefen.ws.rest.document.id.HistoryId;

import org.jetbrains.annotations.NotNull;

/**
 * Generates document ids and keeps the revision counters of each document.
 */
public interface IdGenerator {

    void shutdown();

    @NotNull String generateId(@NotNull SessionId sessionId) throws ResultException;

    /**
     * Creates the next revision of the document and makes it the active one.
     */
    DocumentId generateRevision(@NotNull DocumentKey documentKey) throws ResultException;

    void removeId(@NotNull DocumentKey documentKey) throws ResultException;

    void removeId(@NotNull SessionId sessionId) throws ResultException;

    HistoryId getActiveRevision(@NotNull DocumentKey documentKey) throws ResultException;

    /**
     * Makes the revision named by the key's history id the active one.
     */
    void changeActiveRevision(@NotNull DocumentKey documentKey) throws ResultException;
}
