package net.mimefen.session.options;

import java.time.Duration;

import org.jetbrains.annotations.Nullable;

/**
 * Options of a new session, given by the caller.
 */
public interface ISessionOptions {

    /**
     * Time until the session expires; null when the session has no expiry.
     */
    @Nullable Duration getSessionTimeout();
}
