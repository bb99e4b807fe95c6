/*
 * Holds a base namespace and a key domain and joins them into the shared key prefix, e.g.
 * namespace "app" with SESSIONS gives "app:session".
 */
package net.mimefen.session.keynamespace;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public abstract class AbstractKeyNamespace implements KeyNamespace {

    private final String namespace;
    private final KeyDomain keyDomain;

    protected AbstractKeyNamespace(final @NotNull String baseNamespace, final @NotNull KeyDomain keyDomain) {
        this.namespace = baseNamespace;
        this.keyDomain = keyDomain;
    }

    public @NotNull String basePrefix() {
        return namespace + ":" + this.keyDomain.getName();
    }
}
