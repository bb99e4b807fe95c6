package net.mimefen.ws.rest.document.id;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link DocumentId} built from its parts or parsed from its full form; both give the same fields,
 * so they are equal and serialize alike.
 */
public final class RefDocumentId implements DocumentId {

    private static final char SEPARATOR = '-';

    private String id;
    @Nullable
    private Integer historyId;

    private RefDocumentId() {
        // for deserialization
    }

    private RefDocumentId(@NotNull String id, @Nullable Integer historyId) {
        this.id = id;
        this.historyId = historyId;
    }

    @NotNull
    public static RefDocumentId create(@NotNull String id) {
        return new RefDocumentId(id, null);
    }

    @NotNull
    public static RefDocumentId create(@NotNull String id, int historyId) {
        return new RefDocumentId(id, historyId);
    }

    /**
     * "abc-3" gives the base id "abc" with revision 3, "abc" gives no revision. A revision that is
     * not a number throws a NumberFormatException.
     */
    @NotNull
    public static RefDocumentId parse(@NotNull String fullId) {
        int index = fullId.lastIndexOf(SEPARATOR);
        if (index < 0) {
            return create(fullId);
        }
        return create(fullId.substring(0, index), Integer.parseInt(fullId.substring(index + 1)));
    }

    @Override
    @NotNull
    public String getId() {
        return id;
    }

    @Override
    @NotNull
    public String getFullId() {
        return historyId == null ? id : id + SEPARATOR + historyId;
    }

    @Override
    public boolean hasHistoryId() {
        return historyId != null;
    }

    @Override
    @NotNull
    public HistoryId getHistoryId() {
        return historyId == null ? HistoryId.build() : HistoryId.build(historyId);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RefDocumentId that && Objects.equals(id, that.id) && Objects.equals(historyId, that.historyId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, historyId);
    }

    @Override
    public String toString() {
        return getFullId();
    }
}
