/*
 * Builds session keys under the sessions domain: per-session data and lock keys, the bare data
 * prefix used for scanning, and two fixed lock names for expiration and reconciliation work.
 */
package net.mimefen.session.keynamespace;

import net.mimefen.id.SessionId;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public class SessionKeyNamespace extends BaseAbstractKeyNamespace<SessionId> {

    public SessionKeyNamespace(final @NotNull String namespace) {
        super(namespace, KeyDomain.SESSIONS);
    }

    public @NotNull String dataKeyFor(final @NotNull SessionId key) {
        return keyFor(KeyNameType.DATA) + key.getId();
    }

    public @NotNull String dataKey() {
        return keyFor(KeyNameType.DATA);
    }

    public @NotNull String lockKeyFor(final @NotNull SessionId key) {
        return keyFor(KeyNameType.LOCK) + key.getId();
    }

    /**
     * Shares the per-session lock prefix, giving "ns:session:lock:expiration".
     */
    public @NotNull String expirationLockKey() {
        return keyFor(KeyNameType.LOCK) + "expiration";
    }

    public String reconciliationLockKey() {
        return keyFor(KeyNameType.LOCK) + "reconciliation";
    }
}
