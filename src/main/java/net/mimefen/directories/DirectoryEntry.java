/*
 * Holds one directory's File, fixed at construction; Directories stores one of these per directory
 * name.
 */
package net.mimefen.directories;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * One directory of the service.
 */
public class DirectoryEntry {

    private final File file;

    public DirectoryEntry(@NotNull File file) {
        this.file = file;
    }

    @NotNull
    public File getFile() {
        return file;
    }
}
