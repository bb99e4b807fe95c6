/*
 * Reuses the Redis provider's create. Returning "VALKEY" from getName makes create pick
 * CacheServer.VALKEY and the Valkey config file. getConfigFile and validate are overridden to
 * match.
 */
package net.mimefen.session.storage;

import net.mimefen.document.client.CacheServer;
import net.mimefen.document.client.RedisClient;
import net.mimefen.result.Result;
import net.mimefen.starter.config.ConfigFile;
import net.mimefen.system.configuration.IConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ValkeySessionStorageProvider extends RedisSessionStorageProvider {
  @Override
  @NotNull
  public String getName() {
    return "VALKEY";
  }

  @Override
  @Nullable
  public ConfigFile getConfigFile() {
    return ConfigFile.PROVIDER_SESSION_VALKEY;
  }

  @Override
  @NotNull
  public Result validate(@NotNull IConfiguration configuration, @NotNull String content) {
    return RedisClient.validateConfiguration(CacheServer.VALKEY, content);
  }
}
