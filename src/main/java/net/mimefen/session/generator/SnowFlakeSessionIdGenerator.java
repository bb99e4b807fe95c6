package net.mimefen.session.generator;

import net.mimefen.document.generator.SnowFlakeRedisId;
import net.mimefen.id.SessionId;
import net.mimefen.session.storage.SessionStorage;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Snowflake session ids as 16 hex digits, the same form as the ids of RedisSessionIdGenerator.
 */
public class SnowFlakeSessionIdGenerator implements SessionIdGenerator {

    @Override
    @NotNull
    public SessionId createId(SessionStorage sessionStorage) {
        return SessionId.create(StringUtils.leftPad(Long.toHexString(SnowFlakeRedisId.nextId()), 16, "0"));
    }

    @Override
    public void shutdown() {
        // Nothing is kept outside this process.
    }
}
