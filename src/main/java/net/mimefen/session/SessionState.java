package net.mimefen.session;

/**
 * State of a session; UNKNOWN when its expiry cannot be told.
 */
public enum SessionState {
    OK,
    EXPIRED,
    UNKNOWN
}
