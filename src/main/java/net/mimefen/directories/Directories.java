/*
 * Creates, for each DirectoryName constant, a subdirectory of the given base directory named after
 * the constant in lower case. It keeps a map from each constant to its entry for later lookup.
 */
package net.mimefen.directories;

import java.io.File;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Directories of the service below one base directory, e.g. "base/logs"; they are created when
 * missing.
 */
public class Directories {

    private final Map<DirectoryName, DirectoryEntry> entries = new EnumMap<>(DirectoryName.class);

    public Directories(@NotNull File baseDirectory) {
        for (DirectoryName name : DirectoryName.values()) {
            // Locale.ROOT keeps the lower-casing independent of the default locale, so LOGS always
            // becomes "logs".
            File directory = new File(baseDirectory, name.name().toLowerCase(Locale.ROOT));
            directory.mkdirs();
            entries.put(name, new DirectoryEntry(directory));
        }
    }

    @NotNull
    public File getDirectoryFile(@NotNull DirectoryName name) {
        // The constructor fills an entry for every constant, so this lookup always finds one.
        return entries.get(name).getFile();
    }
}
