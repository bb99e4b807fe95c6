package net.mimefen.provider;

import net.mimefen.document.DocumentStorage;
import net.mimefen.document.storage.FileStorage;
import net.mimefen.result.Result;
import net.mimefen.starter.config.ConfigFile;
import net.mimefen.system.configuration.IConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates the document storage of one kind of server; called by the program that loads it.
 */
public abstract class DocumentStorageProvider {

    @NotNull
    public abstract DocumentStorage create(@NotNull IConfiguration configuration, @NotNull FileStorage fileStorage)
            throws RuntimeException;

    @NotNull
    public abstract String getName();

    /**
     * Checks the provider's configuration content before it is used.
     */
    @NotNull
    public abstract Result validate(@NotNull IConfiguration configuration, @NotNull String content);

    @Nullable
    public abstract ConfigFile getConfigFile();
}
