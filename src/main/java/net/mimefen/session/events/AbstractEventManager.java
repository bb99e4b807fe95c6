package net.mimefen.session.events;

import net.mimefen.document.storage.InMemoryStorageClient;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the event managers that work on an in-memory storage server.
 */
public abstract class AbstractEventManager implements EventManager {

    protected final InMemoryStorageClient<?, ?> inMemoryStorageClient;

    protected AbstractEventManager(@NotNull InMemoryStorageClient<?, ?> inMemoryStorageClient) {
        this.inMemoryStorageClient = inMemoryStorageClient;
    }
}
