package net.mimefen.document.storage;

import org.jetbrains.annotations.NotNull;

/**
 * Client of a storage server.
 *
 * @param <T> type of the wrapped client
 */
public interface StorageClient<T> {

    @NotNull T getClient();

    boolean isDown();
}
