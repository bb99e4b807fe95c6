/*
 * Holds a revision number with a flag telling whether it was given. build() yields revision 1
 * unset and build(n) yields revision n set; equality, hashing and text all include the flag.
 */
package net.mimefen.ws.rest.document.id;

import org.jetbrains.annotations.NotNull;

/**
 * Revision number of a document. An unset history id stands for the first revision.
 */
public final class HistoryId {

    private static final int FIRST_REVISION = 1;

    private int id;
    private boolean set;

    private HistoryId() {
        // for deserialization
    }

    private HistoryId(int id, boolean set) {
        this.id = id;
        this.set = set;
    }

    @NotNull
    public static HistoryId build() {
        return new HistoryId(FIRST_REVISION, false);
    }

    @NotNull
    public static HistoryId build(int id) {
        return new HistoryId(id, true);
    }

    public int getId() {
        return id;
    }

    public boolean isSet() {
        return set;
    }

    @Override
    public boolean equals(Object other) {
        // build() and build(1) both hold 1 but differ in the flag, so they are not equal; their
        // hashes are 31 and 32.
        return other instanceof HistoryId historyId && id == historyId.id && set == historyId.set;
    }

    @Override
    public int hashCode() {
        return 31 * id + (set ? 1 : 0);
    }

    @Override
    public String toString() {
        // An unset id prints as an empty string.
        return set ? String.valueOf(id) : "";
    }
}
