package net.mimefen.document.generator;

import java.util.UUID;

import net.mimefen.id.SessionId;

import org.jetbrains.annotations.NotNull;
import org.redisson.api.RSet;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;

/**
 * Random UUIDs without "-"; the ids handed out are kept in a Redis set under the key prefix, so
 * an id is never given twice.
 */
public class UUIDRedisId implements RedisId {

    private final RSet<String> usedIds;

    public UUIDRedisId(@NotNull RedissonClient redissonClient, @NotNull String keyPrefix) {
        this.usedIds = redissonClient.getSet(keyPrefix + "_UUIDRedisId", StringCodec.INSTANCE);
    }

    @Override
    @NotNull
    public String generateId(@NotNull SessionId sessionId) {
        String id;
        do {
            id = UUID.randomUUID().toString().replace("-", "");
        } while (!usedIds.add(id));
        return id;
    }

    @Override
    public void shutdown() {
        usedIds.delete();
    }
}
