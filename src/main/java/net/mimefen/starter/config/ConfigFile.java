package net.mimefen.starter.config;

/**
 * Configuration files of the storage providers.
 */
public enum ConfigFile {
    PROVIDER_DOCUMENT_REDIS,
    PROVIDER_DOCUMENT_VALKEY,
    PROVIDER_SESSION_REDIS,
    PROVIDER_SESSION_VALKEY
}
