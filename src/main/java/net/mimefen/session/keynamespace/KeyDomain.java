/*
 * Lists the domain segments placed after the namespace in key prefixes, each with its singular
 * lowercase name.
 */
package net.mimefen.session.keynamespace;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public enum KeyDomain {

    SESSIONS("session"),
    DOCUMENTS("document"),
    HISTORY("history"),
    EVENTS("event");

    private final String name;

    KeyDomain(final @NotNull String name) {
        this.name = name;
    }

    public @NotNull String getName() {
        return name;
    }

}
