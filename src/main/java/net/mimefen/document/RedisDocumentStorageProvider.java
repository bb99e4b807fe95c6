/*
 * Builds the Redis-backed document storage for either Redis or Valkey. The subclass's getName()
 * decides which server and config file create() uses. create() takes a shared client from the
 * configuration's storage client registry and resolves a namespace once. It then wires an id
 * generator and the storage onto that client. Any failure is rethrown with the provider name as
 * prefix.
 */
package net.mimefen.document;

import net.mimefen.document.client.CacheServer;
import net.mimefen.document.client.RedisClient;
import net.mimefen.document.generator.IdType;
import net.mimefen.document.generator.RedisIdGenerator;
import net.mimefen.document.storage.FileStorage;
import net.mimefen.provider.DocumentStorageProvider;
import net.mimefen.result.Result;
import net.mimefen.starter.config.ConfigFile;
import net.mimefen.system.configuration.IConfiguration;
import net.mimefen.utils.namespace.NamespaceBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RedisDocumentStorageProvider extends DocumentStorageProvider {

    private String namespace = null;
    /**
     * Every storage created here gets an id generator of this type.
     */
    private final IdType idType = IdType.SNOWFLAKE;

    @NotNull
    @Override
    @SuppressWarnings("unchecked")
    public RedisDocumentStorage create(@NotNull IConfiguration configuration, @NotNull FileStorage fileStorage) throws RuntimeException {
        try {

            // Any name other than "REDIS" selects Valkey, which is how the Valkey subclass
            // switches server and config file just by overriding getName().
            CacheServer cacheServer = getName().equals("REDIS") ? CacheServer.REDIS : CacheServer.VALKEY;
            ConfigFile configFile = cacheServer.equals(CacheServer.REDIS) ? ConfigFile.PROVIDER_DOCUMENT_REDIS : ConfigFile.PROVIDER_DOCUMENT_VALKEY;

            // The registry is keyed by RedisClient.class for both server kinds. The supplier must
            // wrap checked exceptions from RedisClient.create in a RuntimeException because the
            // lambda cannot throw them. The outer catch then wraps them again with the provider
            // name.
            RedisClient redisClient = configuration.getStorageClientRegistry().getOrAdd(RedisClient.class, () -> {
                try {
                    return RedisClient.create(cacheServer, configuration.getSettings().get(configFile).generateAsString(), true);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });

            // The namespace is resolved only on the first call; later calls, and any value given
            // to setNamespace, reuse it.
            if (this.namespace == null) {
                this.namespace = NamespaceBuilder.buildNamespace(configuration.getNamespace());
            }

            RedisIdGenerator redisIdGenerator = new RedisIdGenerator(idType, redisClient.getClient(), this.namespace);
            return new RedisDocumentStorage(redisClient, redisIdGenerator, fileStorage, this.namespace);
        } catch (Exception ex) {
            throw new RuntimeException(getName() + ": Unable to initialize the document storage", ex);
        }
    }

    @NotNull
    public String getName() {
        return "REDIS";
    }

    @NotNull
    public Result validate(@NotNull IConfiguration configuration, @NotNull String content) {
        return RedisClient.validateConfiguration(CacheServer.REDIS, content);
    }

    public void setNamespace(@NotNull String namespace) {
        this.namespace = namespace;
    }

    @Nullable
    public ConfigFile getConfigFile() {
        return ConfigFile.PROVIDER_DOCUMENT_REDIS;
    }
}
