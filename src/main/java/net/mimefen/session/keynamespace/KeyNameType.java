package net.mimefen.session.keynamespace;

import org.jetbrains.annotations.NotNull;

/**
 * Names the key kinds that follow the domain prefix; the flag tells keyFor whether to end with a
 * colon so an id can be appended directly, which INDEX does not need.
 */
enum KeyNameType {

    DATA("data", true),
    INDEX("index", false),
    LOCK("lock", true);

    private final String name;
    private final boolean appendColon;

    KeyNameType(final @NotNull String name, final boolean appendColon) {
        this.name = name;
        this.appendColon = appendColon;
    }

    public @NotNull String getName() {
        return name;
    }

    public boolean appendColon() {
        return appendColon;
    }
}
