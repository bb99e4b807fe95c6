package net.mimefen.ws.rest.document.id;

import org.jetbrains.annotations.NotNull;

/**
 * Document id: a base id, optionally with the revision, written as "abc" or "abc-3".
 */
public interface DocumentId {

    /**
     * The base id without the revision.
     */
    @NotNull String getId();

    /**
     * The base id, followed by "-" and the revision when one is given.
     */
    @NotNull String getFullId();

    boolean hasHistoryId();

    /**
     * The revision; {@link HistoryId#build()} when none is given.
     */
    @NotNull HistoryId getHistoryId();
}
