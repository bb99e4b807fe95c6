package net.mimefen.session.events;

import java.util.concurrent.RejectedExecutionException;

import org.jetbrains.annotations.NotNull;

/**
 * Distributes storage events, e.g. removed sessions, to all instances of the service.
 */
public interface EventManager {

    void enqueueMessage(@NotNull StorageStreamEvent message) throws RejectedExecutionException;

    void shutdown();
}
