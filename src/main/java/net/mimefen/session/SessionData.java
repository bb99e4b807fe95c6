/*
 * Holds one session's data. The constructor takes the id from the login options, the token
 * provider's name and the creation time, and derives the expiry from the session timeout.
 * updatePassword then keeps key store passwords by name. getState compares the expiry with the
 * current time on every call, so the state changes without any write.
 */
package net.mimefen.session;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import net.mimefen.id.SessionId;
import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.session.options.ISessionOptions;
import net.mimefen.session.options.LoginOptions;
import net.mimefen.session.table.SessionTableEntry;
import net.mimefen.system.keystore.KeyStorePassword;
import net.mimefen.ws.rest.token.TokenProvider;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data of one session, stored as JSON. The session expires after the timeout its options give.
 */
public class SessionData implements IntfSessionData {

    private SessionId sessionId;
    private String tokenProvider;
    private Instant created;
    @Nullable
    private Instant expires;
    private Map<String, KeyStorePassword> keyStorePasswords = new HashMap<>();

    private SessionData() {
        // for deserialization
    }

    public SessionData(@NotNull TokenProvider tokenProvider, @NotNull LoginOptions loginOptions,
                       @NotNull ISessionOptions sessionOptions) {
        // This is the empty id when the login options carry none.
        this.sessionId = loginOptions.getSessionId();
        this.tokenProvider = tokenProvider.getName();
        this.created = Instant.now();
        Duration timeout = sessionOptions.getSessionTimeout();
        // Created at 10:00 with a 30-minute timeout, the session expires at 10:30; a null timeout
        // leaves no expiry.
        this.expires = timeout == null ? null : created.plus(timeout);
    }

    @Override
    @NotNull
    public SessionId getSessionId() {
        return sessionId;
    }

    @Override
    @NotNull
    public Result updatePassword(@NotNull String keyStoreName, @NotNull KeyStorePassword keyStorePassword) {
        if (StringUtils.isBlank(keyStoreName)) {
            return Result.build(Error.WEBSERVICE_SESSION_GENERAL_ERROR)
                    .addParameter("No key store name given for session '{}'", sessionId.getId());
        }
        // A second call with the same name replaces the earlier password.
        keyStorePasswords.put(keyStoreName, keyStorePassword);
        return Result.SUCCESS;
    }

    @Nullable
    public KeyStorePassword getKeyStorePassword(@NotNull String keyStoreName) {
        return keyStorePasswords.get(keyStoreName);
    }

    /**
     * UNKNOWN when the session has no expiry.
     */
    @NotNull
    public SessionState getState() {
        if (expires == null) {
            return SessionState.UNKNOWN;
        }
        // isAfter is strict, so at exactly the expiry instant the session still counts as OK.
        return Instant.now().isAfter(expires) ? SessionState.EXPIRED : SessionState.OK;
    }

    public boolean isExpired() {
        // False for UNKNOWN sessions, since they have no expiry to pass.
        return getState() == SessionState.EXPIRED;
    }

    @NotNull
    public SessionTableEntry buildSessionEntry() {
        // The state is evaluated once, at the moment the entry is built.
        return new SessionTableEntry(sessionId.getId(), getState(), tokenProvider, created, expires);
    }
}
