package net.mimefen.document.storage;

import net.mimefen.document.DocumentInfo;
import net.mimefen.result.ResultException;

import org.jetbrains.annotations.NotNull;

/**
 * Storage of the document files; the program that loads the storage providers hands one in.
 */
public interface FileStorage {

    /**
     * Writes the metadata of a document, e.g. changed passwords, to the stored file.
     */
    void updateMetadata(@NotNull String storageId, @NotNull DocumentInfo documentInfo) throws ResultException;

    @NotNull String getProviderName();
}
