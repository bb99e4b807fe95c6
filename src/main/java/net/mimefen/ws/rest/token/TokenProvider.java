package net.mimefen.ws.rest.token;

import org.jetbrains.annotations.NotNull;

/**
 * Provider of the token that a session was opened with, given by the caller.
 */
public interface TokenProvider {

    /**
     * Name of the provider, shown in the session table.
     */
    @NotNull String getName();
}
