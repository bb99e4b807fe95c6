/*
 * Valkey flavour of RedisClient; it fixes the server kind to VALKEY and changes only the name used
 * in logs.
 */
package net.mimefen.document.client;

import org.jetbrains.annotations.NotNull;

public class ValkeyClient extends RedisClient {

    /**
     * Package-private constructor, use {@link RedisClient#create(CacheServer, String, boolean)} instead
     */
    ValkeyClient(@NotNull String configuration,
                        boolean initHealthStatusLogger) throws Exception {
        super(CacheServer.VALKEY, configuration, initHealthStatusLogger);
    }

    @NotNull
    @Override
    public String getName() {
        return "VALKEY";
    }


}
