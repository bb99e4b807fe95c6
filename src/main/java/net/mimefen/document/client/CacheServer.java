package net.mimefen.document.client;

import org.jetbrains.annotations.NotNull;

/**
 * In-memory servers that the storages can run on.
 */
public enum CacheServer {
    REDIS("Redis"),
    VALKEY("Valkey");

    private final String displayName;

    CacheServer(@NotNull String displayName) {
        this.displayName = displayName;
    }

    @NotNull
    public String getDisplayName() {
        return displayName;
    }
}
