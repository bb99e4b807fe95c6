package net.mimefen.example;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.mimefen.document.DocumentInfo;
import net.mimefen.document.storage.AbstractCloudFileStorage;
import net.mimefen.document.storage.LocalStorageId;

import org.jetbrains.annotations.NotNull;

/**
 * The loading program's file storage, kept small: it holds the metadata written to each stored
 * file in memory and records which sessions and documents had their files removed.
 */
public class ExampleFileStorage extends AbstractCloudFileStorage<Map<String, DocumentInfo>> {

    private final Map<String, DocumentInfo> metadata = new ConcurrentHashMap<>();
    private final List<LocalStorageId> removed = new CopyOnWriteArrayList<>();

    @Override
    public void updateMetadata(@NotNull String storageId, @NotNull DocumentInfo documentInfo) {
        metadata.put(storageId, documentInfo);
    }

    @Override
    public void remove(@NotNull LocalStorageId localStorageId) {
        removed.add(localStorageId);
    }

    @Override
    @NotNull
    public String getProviderName() {
        return "EXAMPLE";
    }

    @NotNull
    public Map<String, DocumentInfo> getMetadata() {
        return metadata;
    }

    @NotNull
    public List<LocalStorageId> getRemoved() {
        return removed;
    }
}
