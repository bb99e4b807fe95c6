/*
 * Wraps a Redisson client for Redis or Valkey and feeds its connection health into the storage
 * client base class. createClient() builds the Redisson client from YAML or a localhost default
 * and registers a RedissonConnectionListener. The constructor then links that listener back to
 * this object so connection events update its health state. validateConfiguration() opens a
 * short-lived client to probe a config, and disconnect() shuts the client down once.
 */
package net.mimefen.document.client;

import net.mimefen.document.storage.InMemoryStorageClient;
import net.mimefen.result.Result;
import net.mimefen.server.status.HealthStatus;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.api.TransactionOptions;
import org.redisson.config.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisClient extends InMemoryStorageClient<RedissonClient, String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RedisClient.class);

    private final TransactionOptions transactionOptions = TransactionOptions.defaults();

    public static RedisClient create(@NotNull CacheServer cacheServer,
                                     @NotNull String configuration,
                                     boolean initHealthStatusLogger) throws Exception {

        // Anything other than REDIS produces a ValkeyClient, which passes VALKEY to the shared
        // constructor.
        return cacheServer.equals(CacheServer.REDIS) ?
                new RedisClient(CacheServer.REDIS, configuration, initHealthStatusLogger) :
                new ValkeyClient(configuration, initHealthStatusLogger);
    }

    /**
     * Returns the default configuration for a single server on localhost
     *
     * @return Configuration for a single server
     */
    @NotNull
    public static Config createDefaultConfig(@NotNull CacheServer cacheServer, int port) {
        Config config = new Config();
        config.useSingleServer().setAddress((cacheServer.equals(CacheServer.REDIS) ? "redis" : "valkey") +
                "://127.0.0.1:" + (port > 0 && port <= 65535 ? port : 6379));
        return config;
    }

    public static Result validateConfiguration(@NotNull CacheServer cacheServer,
                                               @NotNull String configuration) {
        RedisClient redisClient = null;
        try {

            // The probe client starts no health logger. A non-empty Redisson id counts as
            // reachable; otherwise, or on any exception, the result carries
            // ADMIN_CONFIG_VALIDATE_ERROR with a message.
            redisClient = cacheServer.equals(CacheServer.REDIS) ?
                    new RedisClient(CacheServer.REDIS, configuration, false) :
                    new ValkeyClient(configuration, false);

            String id = redisClient.getClient().getId();
            return !StringUtils.isEmpty(id) ? Result.SUCCESS :
                    Result.build(net.mimefen.result.Error.ADMIN_CONFIG_VALIDATE_ERROR).
                            addParameter("Unable to access tbe " + cacheServer.getDisplayName()+ " server");
        } catch (Exception ex) {
            return Result.build(net.mimefen.result.Error.ADMIN_CONFIG_VALIDATE_ERROR).
                    addParameter(ex.getMessage());
        } finally {
            // The finally block shuts the probe client down on success and on failure, as long as
            // construction got far enough to assign it.
            if (null != redisClient) redisClient.shutdown();
        }
    }

    RedisClient(@NotNull CacheServer cacheServer,
                       @NotNull String configuration,
                       boolean initHealthStatusLogger) throws Exception {
        super(RedisClient.createClient(cacheServer, configuration), configuration);

        // Initialize health status and link RedisClient to connection listener
        if (getClient().getConfig().getConnectionListener() instanceof RedissonConnectionListener redissonConnectionListener) {
            initHealthStatus(redissonConnectionListener.getHealthStatus());
            redissonConnectionListener.setRedisClient(this);
        }

        if (initHealthStatusLogger) {
            // The health logger's supplier yields null outside cluster mode; in cluster mode it
            // re-checks slot coverage on each call.
            startHealthLogger(() -> isClusterMode() ? checkHealthState() : null);
        }
    }

    public boolean isClusterMode() {
        try {
            // Errors while reading the config are treated as non-cluster rather than propagated.
            return getClient().getConfig() != null && getClient().getConfig().isClusterConfig();
        } catch (Exception ex) {
            return false;
        }
    }

    @NotNull
    private HealthStatus checkHealthState() {
        if (isShuttingDown()) {
            HealthStatus healthStatus = HealthStatus.createDown("Shutting down") ;
            setHealthState(healthStatus);
            return healthStatus;
        }
        // Passing null makes the listener recompute status as a general check, not as the loss of
        // one address.
        if (getClient().getConfig().getConnectionListener() instanceof RedissonConnectionListener redissonConnectionListener) {
            redissonConnectionListener.updateHealthStatus(null);
            return redissonConnectionListener.getHealthStatus();
        }
        return HealthStatus.createDown("Connection Listener not available to validate connection status");
    }

    @NotNull
    protected static RedissonClient createClient(@NotNull CacheServer cacheServer,
                                                 @NotNull String configuration) throws Exception {
        // An empty configuration string means a single localhost server on the default port.
        Config config = StringUtils.isEmpty(configuration) ?
                createDefaultConfig(cacheServer, 0) :
                Config.fromYAML(configuration);

        // Register custom connection listener for health tracking
        config.setConnectionListener(new RedissonConnectionListener());

        return Redisson.create(config);
    }

    public TransactionOptions getTransactionOptions() {
        return this.transactionOptions;
    }

    @NotNull
    public String getName() {
        return "REDIS";
    }

    public void disconnect() {
        try {
            // Skips shutdown when one is already done or in progress. Failures are only logged, so
            // callers never see an exception.
            if (!getClient().isShutdown() && !getClient().isShuttingDown()) {
                getClient().shutdown();
            }
        } catch (Exception ex) {
            LOGGER.error("{}: Client shutdown failed: {}", getName(), ex.getMessage());
        }
    }

}
