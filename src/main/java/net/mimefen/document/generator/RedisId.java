package net.mimefen.document.generator;

import net.mimefen.id.SessionId;

import org.jetbrains.annotations.NotNull;

/**
 * Source of new base document ids. Ids contain no "-", which separates the revision.
 */
public interface RedisId {

    @NotNull String generateId(@NotNull SessionId sessionId);

    /**
     * Drops what the source keeps outside this process.
     */
    void shutdown();
}
