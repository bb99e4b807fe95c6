package net.mimefen.session.table;

import java.time.Instant;

import net.mimefen.session.SessionState;

/**
 * One row of the session table.
 */
public record SessionTableEntry(String sessionId, SessionState state, String tokenProvider,
                                Instant created, Instant expires) {
}
