package net.mimefen.session.options;

import net.mimefen.id.SessionId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Options of a login; a session id given here is used instead of a generated one.
 */
public class LoginOptions {

    private SessionId sessionId;

    /**
     * An empty id when none was given.
     */
    @NotNull
    public SessionId getSessionId() {
        return sessionId == null ? SessionId.create("") : sessionId;
    }

    public void setSessionId(@Nullable SessionId sessionId) {
        this.sessionId = sessionId;
    }
}
