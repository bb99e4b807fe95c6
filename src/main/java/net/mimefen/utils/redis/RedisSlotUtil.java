package net.mimefen.utils.redis;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.redisson.connection.CRC16;

/**
 * Redis Cluster hash slots.
 */
public final class RedisSlotUtil {

    private static final int SLOTS = 16384;

    private RedisSlotUtil() {
        // utility
    }

    /**
     * CRC16 of the key modulo 16384. When the key has a non-empty "{tag}", only the tag is hashed.
     */
    public static int getSlot(@NotNull String key) {
        int start = key.indexOf('{');
        if (start >= 0) {
            int end = key.indexOf('}', start + 1);
            if (end > start + 1) {
                key = key.substring(start + 1, end);
            }
        }
        return CRC16.crc16(key.getBytes(StandardCharsets.UTF_8)) % SLOTS;
    }
}
