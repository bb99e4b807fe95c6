/*
 * Wraps a session id string: create turns null into the empty string, which isEmpty reports as no
 * id, and equality and hashing use the string alone.
 */
package net.mimefen.id;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Identifier of a session; an empty id means that none was given.
 */
public final class SessionId {

    private String id;

    private SessionId() {
        // for deserialization
    }

    private SessionId(@NotNull String id) {
        this.id = id;
    }

    @NotNull
    public static SessionId create(@Nullable String id) {
        return new SessionId(id == null ? "" : id);
    }

    @NotNull
    public String getId() {
        return id;
    }

    public boolean isEmpty() {
        // Also true for a null id, which the deserialization constructor leaves.
        return id == null || id.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        // Two ids with the same text are equal; for example, create(null) equals create("").
        return other instanceof SessionId sessionId && Objects.equals(id, sessionId.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
