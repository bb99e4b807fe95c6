package net.mimefen.directories;

/**
 * Directories of the service.
 */
public enum DirectoryName {
    LOGS,
    TEMP
}
