package net.mimefen.provider;

import net.mimefen.result.Result;
import net.mimefen.session.storage.SessionStorage;
import net.mimefen.starter.config.ConfigFile;
import net.mimefen.system.configuration.IConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates the session storage of one kind of server; called by the program that loads it.
 */
public abstract class SessionStorageProvider {

    @NotNull
    public abstract SessionStorage create(@NotNull IConfiguration configuration) throws RuntimeException;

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
