package net.mimefen.document.generator;

import net.mimefen.id.SessionId;
import net.mimefen.ws.rest.document.id.HistoryId;

import org.jetbrains.annotations.NotNull;

/**
 * Revision state of a new document of a session: the first revision is active and the highest.
 */
public class RedisHistoryState {

    private final SessionId sessionId;
    private final HistoryId active = HistoryId.build();

    public RedisHistoryState(@NotNull SessionId sessionId) {
        this.sessionId = sessionId;
    }

    @NotNull
    public SessionId getSessionId() {
        return sessionId;
    }

    @NotNull
    public HistoryId getActive() {
        return active;
    }

    public int getMaximum() {
        return active.getId();
    }
}
