package net.mimefen.system.configuration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Configuration of the service, given by the program that loads the storage providers.
 */
public interface IConfiguration {

    /**
     * Clients shared by the storages, e.g. one RedisClient for documents and sessions.
     */
    @NotNull StorageClientRegistry getStorageClientRegistry();

    @NotNull Settings getSettings();

    /**
     * Namespace that the storage keys are put in.
     */
    @Nullable String getNamespace();
}
