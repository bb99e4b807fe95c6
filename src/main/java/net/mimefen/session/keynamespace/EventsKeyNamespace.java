/*
 * Produces plain strings for event keys: create builds a short-lived instance only to read its
 * prefix, and the private constructor leaves the static methods as the only entry, e.g.
 * "ns:event".
 */
package net.mimefen.session.keynamespace;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public class EventsKeyNamespace extends AbstractKeyNamespace {

    public static @NotNull String create(final @NotNull String namespace) {
        return new EventsKeyNamespace(namespace, KeyDomain.EVENTS).basePrefix();
    }

    /**
     * Gives "app:event:lock" with no trailing colon, because appendColon applies only through
     * keyFor.
     */
    public static @NotNull String createLock(final @NotNull String namespace) {
        return create(namespace) + ":" + KeyNameType.LOCK.getName();
    }

    private EventsKeyNamespace(final @NotNull String namespace, final @NotNull KeyDomain keyDomain) {
        super(namespace, keyDomain);
    }
}
