package net.mimefen.document.generator;

import java.security.SecureRandom;

import net.mimefen.id.SessionId;

import org.jetbrains.annotations.NotNull;

/**
 * Snowflake ids: 41 bits of milliseconds since 2020-01-01, 10 bits of node and 12 bits of sequence,
 * unique and ordered by time. The node is chosen at random once per process, and one state serves
 * every instance, so two instances never hand out the same id.
 */
public class SnowFlakeRedisId implements RedisId {

    private static final long EPOCH = 1577836800000L;
    private static final int NODE_BITS = 10;
    private static final int SEQUENCE_BITS = 12;
    private static final long SEQUENCE_MASK = (1L << SEQUENCE_BITS) - 1;
    private static final long NODE = new SecureRandom().nextInt(1 << NODE_BITS);

    private static long lastTimestamp = -1L;
    private static long sequence = 0L;

    /**
     * The next id as a number; a clock that goes back keeps the last timestamp.
     */
    public static synchronized long nextId() {
        long timestamp = Math.max(System.currentTimeMillis(), lastTimestamp);
        if (timestamp == lastTimestamp) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                // Sequence used up in this millisecond, continue in the next one.
                timestamp = lastTimestamp + 1;
                while (System.currentTimeMillis() < timestamp) {
                    Thread.onSpinWait();
                }
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        return ((timestamp - EPOCH) << (NODE_BITS + SEQUENCE_BITS)) | (NODE << SEQUENCE_BITS) | sequence;
    }

    @Override
    @NotNull
    public String generateId(@NotNull SessionId sessionId) {
        return Long.toString(nextId());
    }

    @Override
    public void shutdown() {
        // Nothing is kept outside this process.
    }
}
