/*
 * Declares what a session storage must offer: checking, fetching, creating and ending sessions,
 * and updating stored data and key store passwords. It also lists all sessions as a SessionTable,
 * runs expiration, and reports its client, provider name and health. Most calls signal failure
 * with a ResultException, which carries a Result and the level to log it at.
 */
package net.mimefen.session.storage;

import java.util.List;

import net.mimefen.document.storage.StorageClient;
import net.mimefen.id.SessionId;
import net.mimefen.provider.StorageProviderCheck;
import net.mimefen.result.ResultException;
import net.mimefen.server.status.HealthStatus;
import net.mimefen.session.IntfSessionData;
import net.mimefen.session.options.ISessionOptions;
import net.mimefen.session.options.LoginOptions;
import net.mimefen.session.table.SessionTable;
import net.mimefen.system.keystore.KeyStorePassword;
import net.mimefen.ws.rest.token.TokenProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Storage of the session data and the index of sessions.
 */
public interface SessionStorage {

    boolean hasSessionId(@NotNull SessionId sessionId) throws ResultException;

    @Nullable IntfSessionData fetchSessionData(@NotNull SessionId sessionId) throws ResultException;

    /**
     * The login options may carry a session id to use instead of a generated one.
     */
    @NotNull IntfSessionData createSession(@NotNull TokenProvider tokenProvider,
            @NotNull ISessionOptions sessionOptions, @NotNull LoginOptions loginOptions) throws ResultException;

    @NotNull SessionTable fillSessionTable();

    boolean terminateSession(@NotNull SessionId sessionId) throws ResultException;

    int getNumberOfSessions();

    @NotNull List<IntfSessionData> processExpiration();

    @NotNull IntfSessionData updateCache(@NotNull IntfSessionData sessionData) throws ResultException;

    @NotNull IntfSessionData updatePassword(@NotNull SessionId sessionId, @NotNull String keyStoreName,
            @NotNull KeyStorePassword keyStorePassword) throws ResultException;

    @NotNull StorageClient<?> getClient();

    void shutdown(boolean isClusterMode);

    @NotNull String getProviderName();

    boolean isEventManagerSupported();

    /**
     * Reports health as a HealthStatus, with no checked exception declared.
     */
    @NotNull HealthStatus probe(@NotNull StorageProviderCheck storageProviderCheck);
}
