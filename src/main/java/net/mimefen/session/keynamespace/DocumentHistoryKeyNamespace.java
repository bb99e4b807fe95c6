/*
 * Places document keys under the history domain, e.g. "ns:history:data:s1:d1", and exposes the key
 * names "active" and "maximum".
 */
package net.mimefen.session.keynamespace;

import org.jetbrains.annotations.NotNull;

public class DocumentHistoryKeyNamespace extends DocumentKeyNamespace {

    public static final String KEY_ACTIVE = "active";
    public static final String KEY_MAXIMUM = "maximum";

    public DocumentHistoryKeyNamespace(final @NotNull String namespace) {
        super(namespace, KeyDomain.HISTORY);
    }
}
