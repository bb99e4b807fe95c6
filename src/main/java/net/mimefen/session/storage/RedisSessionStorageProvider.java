/*
 * Builds RedisSessionStorage instances for Redis or, through a subclass that overrides getName,
 * for Valkey. create derives the server type and config file from getName and gets a RedisClient
 * from the configuration's client registry, building it from the config file content if needed. It
 * then computes the namespace on first use and caches it. Every failure is rethrown as a
 * RuntimeException carrying the provider name.
 */
package net.mimefen.session.storage;

import net.mimefen.document.client.CacheServer;
import net.mimefen.document.client.RedisClient;
import net.mimefen.provider.SessionStorageProvider;
import net.mimefen.result.Result;
import net.mimefen.starter.config.ConfigFile;
import net.mimefen.system.configuration.IConfiguration;
import net.mimefen.utils.namespace.NamespaceBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RedisSessionStorageProvider extends SessionStorageProvider {
  /**
   * Once set, by setNamespace or the first create, it is reused by later create calls.
   */
  private String namespace = null;

  @Override
  @NotNull
  public RedisSessionStorage create(@NotNull IConfiguration configuration)
      throws RuntimeException {
    try {
      // Any name other than "REDIS" selects VALKEY.
      CacheServer cacheServer =
          this.getName().equals("REDIS") ? CacheServer.REDIS : CacheServer.VALKEY;
      ConfigFile configFile = cacheServer.equals(CacheServer.REDIS) ? ConfigFile.PROVIDER_SESSION_REDIS
          : ConfigFile.PROVIDER_SESSION_VALKEY;

      RedisClient redisClient =
          configuration.getStorageClientRegistry().getOrAdd(RedisClient.class, () -> {
            try {
              return RedisClient.create(
                  cacheServer, configuration.getSettings().get(configFile).generateAsString(), true);
            } catch (Exception e) {
              // Checked exceptions from client creation are rewrapped here and wrapped again by
              // the outer catch.
              throw new RuntimeException(e);
            }
          });

      if (this.namespace == null) {
        this.namespace = NamespaceBuilder.buildNamespace(configuration.getNamespace());
      }

      return new RedisSessionStorage(redisClient, this.namespace);
    } catch (Exception ex) {
      throw new RuntimeException(
          this.getName() + ": Unable to initialize the session storage", ex);
    }
  }

  @NotNull
  public String getName() {
    return "REDIS";
  }

  @NotNull
  public Result validate(@NotNull IConfiguration configuration, @NotNull String content) {
    // Always validates as Redis; the Valkey subclass overrides this.
    return RedisClient.validateConfiguration(CacheServer.REDIS, content);
  }

  public void setNamespace(@NotNull String namespace) {
    this.namespace = namespace;
  }

  @Nullable
  public ConfigFile getConfigFile() {
    return ConfigFile.PROVIDER_SESSION_REDIS;
  }
}
