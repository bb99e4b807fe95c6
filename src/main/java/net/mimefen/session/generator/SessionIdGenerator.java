package net.mimefen.session.generator;

import net.mimefen.id.SessionId;
import net.mimefen.session.storage.SessionStorage;

import org.jetbrains.annotations.NotNull;

/**
 * Generates the ids of new sessions.
 */
public interface SessionIdGenerator {

    @NotNull SessionId createId(SessionStorage sessionStorage);

    /**
     * Drops what the generator keeps outside this process.
     */
    void shutdown();
}
