/*
 * Valkey variant of the document storage provider. Overriding getName() makes the inherited
 * create() pick the Valkey server and config file, and validation builds a Valkey client instead
 * of a Redis one.
 */
package net.mimefen.document;

import net.mimefen.document.client.CacheServer;
import net.mimefen.document.client.RedisClient;
import net.mimefen.result.Result;
import net.mimefen.starter.config.ConfigFile;
import net.mimefen.system.configuration.IConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ValkeyDocumentStorageProvider extends RedisDocumentStorageProvider {


    @Override
    @NotNull
    public String getName() {
        return "VALKEY";
    }

    @Override
    @Nullable
    public ConfigFile getConfigFile() {
        return ConfigFile.PROVIDER_DOCUMENT_VALKEY;
    }

    @NotNull
    @Override
    public Result validate(@NotNull IConfiguration configuration, @NotNull String content) {
        return RedisClient.validateConfiguration(CacheServer.VALKEY, content);
    }
}
