/*
 * Builds Redis key names under a domain prefix: subclasses turn a key of type T into data and lock
 * keys, while this class supplies session data keys, the index key and the shared prefix-plus-type
 * builder.
 */
package net.mimefen.session.keynamespace;

import net.mimefen.id.SessionId;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public abstract class BaseAbstractKeyNamespace<T> extends AbstractKeyNamespace {

    protected BaseAbstractKeyNamespace(final @NotNull String namespace, final @NotNull KeyDomain keyDomain) {
        super(namespace, keyDomain);
    }

    public abstract @NotNull String dataKeyFor(final @NotNull T key);

    public @NotNull String sessionKeyFor(final @NotNull SessionId sessionId) {
        return this.keyFor(KeyNameType.DATA) + sessionId.getId();
    }

    public abstract @NotNull String lockKeyFor(final @NotNull T key);

    public @NotNull String indexKey() {
        return this.keyFor(KeyNameType.INDEX);
    }

    /**
     * Adds the type name and, for DATA and LOCK, a trailing colon, so "app:session" gives
     * "app:session:data:" but "app:session:index".
     */
    @NotNull String keyFor(final @NotNull KeyNameType keyNameType) {
        return this.basePrefix() + ":" + keyNameType.getName() + (keyNameType.appendColon() ? ":" : "");
    }
}
