/*
 * Builds document data and lock keys from a DocumentKey, under the documents domain by default or
 * a given one. Both keys share one id suffix, so a document's data and lock keys differ only in
 * the type segment.
 */
package net.mimefen.session.keynamespace;

import net.mimefen.document.DocumentKey;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public class DocumentKeyNamespace extends BaseAbstractKeyNamespace<DocumentKey> {

    public DocumentKeyNamespace(final @NotNull String namespace, final @NotNull KeyDomain keyDomain) {
        super(namespace, keyDomain);
    }

    public DocumentKeyNamespace(final @NotNull String namespace) {
        super(namespace, KeyDomain.DOCUMENTS);
    }

    /**
     * Joins session id and document id with a colon, adding the history id only when present, e.g.
     * session "s1", document "d1", history "h2" gives "s1:d1:h2", and "s1:d1" without history.
     */
    private @NotNull String buildId(final @NotNull DocumentKey documentKey) {
        return documentKey.getSessionId().getId() + ":" + documentKey.getDocumentId().getId() +
                (!documentKey.getDocumentId().hasHistoryId() ? "" :
                        (":" + documentKey.getDocumentId().getHistoryId().getId()));
    }

    @Override
    public @NotNull String dataKeyFor(final @NotNull DocumentKey documentKey) {
        return keyFor(KeyNameType.DATA) + buildId(documentKey);
    }

    @Override
    public @NotNull String lockKeyFor(final @NotNull DocumentKey documentKey) {
        return keyFor(KeyNameType.LOCK) + buildId(documentKey);
    }

}
