/*
 * Creates session ids from a Redisson id generator named after the namespace, writing each number
 * as lowercase hex left-padded with zeros to 16 characters; shutdown deletes the generator object
 * from Redis.
 */
package net.mimefen.session.generator;

import net.mimefen.id.SessionId;
import net.mimefen.session.storage.SessionStorage;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.redisson.api.RIdGenerator;
import org.redisson.api.RedissonClient;

public class RedisSessionIdGenerator implements SessionIdGenerator {

    private final RIdGenerator generator;

    public RedisSessionIdGenerator(final @NotNull RedissonClient redissonClient, final @NotNull String namespace) {
        this.generator = redissonClient.getIdGenerator(namespace + "_SessionIdGenerator");
    }

    @Override
    public @NotNull SessionId createId(final SessionStorage sessionStorage) {
        String uniqueId = Long.toHexString(this.generator.nextId());
        // Fixes the width, e.g. id 255 gives "ff" and then "00000000000000ff"; a negative long
        // already yields all 16 hex digits.
        uniqueId = StringUtils.leftPad(uniqueId, 16, "0");
        return SessionId.create(uniqueId);
    }

    @Override
    public void shutdown() {
        if (this.generator != null) {
            this.generator.delete();
        }
    }
}
