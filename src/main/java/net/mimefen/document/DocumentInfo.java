package net.mimefen.document;

import jakarta.ws.rs.core.MediaType;

import net.mimefen.password.IPasswordExtended;
import net.mimefen.ws.rest.document.id.DocumentId;
import net.mimefen.ws.rest.document.id.RefDocumentId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Metadata of one revision of a document, stored as JSON.
 */
public class DocumentInfo {

    /**
     * Full id as given by the generator, e.g. "abc" or "abc-3"; it also identifies the document in
     * the file storage.
     */
    private String fullQualifiedId;
    private boolean useHistory;
    private String parentDocumentId = "";
    private IPasswordExtended passwords;
    private String operation;
    private String fileName;
    private String fileExtension;
    /**
     * Kept as type and subtype, since MediaType itself cannot be written or parsed without a
     * runtime delegate.
     */
    private String mimeType;
    private String mimeSubtype;

    public DocumentInfo() {
        // empty document, filled through the setters
    }

    /**
     * Creates a new revision copied from the parent. Its parent id is the parent's base id.
     */
    @NotNull
    public static DocumentInfo createResponse(@NotNull DocumentId documentId, @NotNull DocumentInfo parent) {
        DocumentInfo response = new DocumentInfo();
        response.fullQualifiedId = documentId.getFullId();
        response.useHistory = parent.useHistory;
        response.parentDocumentId = parent.getDocument().getId();
        response.passwords = parent.passwords;
        response.operation = parent.operation;
        response.fileName = parent.fileName;
        response.fileExtension = parent.fileExtension;
        response.mimeType = parent.mimeType;
        response.mimeSubtype = parent.mimeSubtype;
        return response;
    }

    public void setFullQualifiedId(@NotNull String fullQualifiedId) {
        this.fullQualifiedId = fullQualifiedId;
    }

    @NotNull
    public DocumentId getDocument() {
        return RefDocumentId.parse(fullQualifiedId);
    }

    public int getHistoryId() {
        return getDocument().getHistoryId().getId();
    }

    @NotNull
    public String getStorageId() {
        return fullQualifiedId;
    }

    public boolean isUseHistory() {
        return useHistory;
    }

    public void setUseHistory(boolean useHistory) {
        this.useHistory = useHistory;
    }

    @NotNull
    public String getParentDocumentId() {
        return parentDocumentId;
    }

    public void setParentDocumentId(@Nullable String parentDocumentId) {
        this.parentDocumentId = parentDocumentId == null ? "" : parentDocumentId;
    }

    @Nullable
    public IPasswordExtended getPasswords() {
        return passwords;
    }

    public void setPasswords(@Nullable IPasswordExtended passwords) {
        this.passwords = passwords;
    }

    @Nullable
    public String getOperation() {
        return operation;
    }

    public void setOperation(@Nullable String operation) {
        this.operation = operation;
    }

    @Nullable
    public String getFileName() {
        return fileName;
    }

    public void setFileName(@Nullable String fileName) {
        this.fileName = fileName;
    }

    @Nullable
    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(@Nullable String fileExtension) {
        this.fileExtension = fileExtension;
    }

    @Nullable
    public MediaType getMimeType() {
        return mimeType == null ? null : new MediaType(mimeType, mimeSubtype);
    }

    public void setMimeType(@Nullable MediaType mediaType) {
        this.mimeType = mediaType == null ? null : mediaType.getType();
        this.mimeSubtype = mediaType == null ? null : mediaType.getSubtype();
    }
}
