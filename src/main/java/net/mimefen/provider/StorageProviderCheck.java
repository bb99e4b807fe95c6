package net.mimefen.provider;

/**
 * Request of a health check of a storage provider.
 */
public class StorageProviderCheck {
}
