package net.mimefen.document.storage;

import net.mimefen.result.ResultException;

import org.jetbrains.annotations.NotNull;

/**
 * File storage in a cloud service; files of removed sessions and documents are removed from it
 * explicitly.
 *
 * @param <T> type of the cloud service client
 */
public abstract class AbstractCloudFileStorage<T> implements FileStorage {

    /**
     * Removes the files of a session, or of one document when the id names one.
     */
    public abstract void remove(@NotNull LocalStorageId localStorageId) throws ResultException;
}
