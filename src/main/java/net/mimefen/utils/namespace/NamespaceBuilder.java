package net.mimefen.utils.namespace;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the key prefix of the storages from the configured namespace.
 */
public final class NamespaceBuilder {

    public static final String DEFAULT_NAMESPACE = "mimefen";

    private NamespaceBuilder() {
        // utility
    }

    /**
     * The trimmed namespace, or "mimefen" when none is configured.
     */
    @NotNull
    public static String buildNamespace(@Nullable String namespace) {
        return StringUtils.isBlank(namespace) ? DEFAULT_NAMESPACE : namespace.trim();
    }
}
