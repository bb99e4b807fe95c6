package net.mimefen.document;

import org.jetbrains.annotations.NotNull;

/**
 * One revision in the history of a document, and whether it is the active one.
 */
public class DocumentHistoryEntry {

    private final int id;
    private final boolean active;

    private DocumentHistoryEntry(int id, boolean active) {
        this.id = id;
        this.active = active;
    }

    @NotNull
    public static DocumentHistoryEntry from(@NotNull DocumentInfo documentInfo, int activeId) {
        int id = documentInfo.getHistoryId();
        return new DocumentHistoryEntry(id, id == activeId);
    }

    public int getId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }
}
