package net.mimefen.session.events;

import java.util.concurrent.TimeUnit;

import net.mimefen.session.keynamespace.EventsKeyNamespace;

import org.jetbrains.annotations.NotNull;
import org.redisson.api.PendingResult;
import org.redisson.api.RLock;
import org.redisson.api.RStream;
import org.redisson.api.RedissonClient;
import org.redisson.api.StreamGroup;
import org.redisson.api.StreamInfo;
import org.redisson.api.StreamMessageId;
import org.redisson.api.stream.StreamTrimArgs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Truncates the event stream
 */
public class EventTruncation {

  private static final Logger LOGGER = LoggerFactory.getLogger(EventTruncation.class);

  private EventTruncation() {
  }

  /**
   * Performs event truncation using Redis Lock to ensure only one instance runs truncation at a time.
   * This version directly uses the RStream object.
   *
   * @param redisson     The Redisson client instance.
   * @param namespace    The namespace prefix for the Redis lock key.
   * @param stream       The {@link RStream} object.
   * @param group        Name of the consumer group.
   * @param lockTimeout  Timeout in milliseconds for acquiring the lock.
   * @param lockLeaseTime Lease time in milliseconds for the lock.
   */
  public static void safeTruncation(@NotNull RedissonClient redisson,
                                    @NotNull String namespace,
                                    @NotNull RStream<String, StorageStreamEvent> stream,
                                    @NotNull String group,
                                    int lockTimeout,
                                    int lockLeaseTime) {

    // Nothing to trim when the stream key is absent; this also avoids taking the lock and querying
    // the consumer group.
    if (!stream.isExists()) {
      return;
    }

    // Dedicated lock key for the truncation, separate from the namespace lock itself
    RLock lock = redisson.getLock(EventsKeyNamespace.createLock(namespace) + ":truncation");

    try {
      // Waits at most lockTimeout ms, and the lease frees the lock after lockLeaseTime ms even if
      // this node dies mid-trim. A busy lock means another instance is truncating, so this run is
      // skipped.
      if (!lock.tryLock(lockTimeout, lockLeaseTime, TimeUnit.MILLISECONDS)) {
        return; // Return if lock was not possible to get
      }
      try {
        StreamMessageId trimId;
        PendingResult xPending = stream.getPendingInfo(group);
        // With nothing pending, trim up to the entry the group received last, so entries it has
        // not read yet stay. MINID keeps entries whose ID is not lower than trimId, so that entry
        // itself always survives.
        if (xPending.getTotal() == 0) {
          StreamInfo<String, StorageStreamEvent> xInfoGlobal = stream.getInfo();
          if (xInfoGlobal == null || xInfoGlobal.getLastEntry() == null) {
            return; // Stream is empty or doesn't exist
          }
          trimId = stream.listGroups().stream().filter(streamGroup -> streamGroup.getName().equals(group))
              .map(StreamGroup::getLastDeliveredId).findFirst().orElse(null);
        } else {
          // Otherwise the oldest unacknowledged entry bounds the trim, so pending entries stay
          // readable for redelivery.
          trimId = xPending.getLowestId();
        }

        // Truncate the event stream up to the lowest pending event ID, or the last received entry if nothing is pending
        if (trimId != null) {
          long removed = stream.trim(StreamTrimArgs.minId(trimId).noLimit());
          if (removed > 0) {
            LOGGER.info("Secure execution of event stream truncation completed, {} entries removed up to entry id '{}'", removed, trimId);
          }
        }

      } catch (Exception ex) {
        LOGGER.error("Failed to safely execute event stream truncation: {}", ex.getMessage());
      } finally {
        // The lease may have expired during a long trim, and unlocking a lock no longer held would
        // throw.
        if (lock.isHeldByCurrentThread()) {
          lock.unlock();
        }
      }

    } catch (InterruptedException iex) {
      // Restore the interrupt flag for the caller.
      Thread.currentThread().interrupt();
    } catch (Exception ex) {
      LOGGER.error("Failed to acquire lock for event stream truncation: {}", ex.getMessage());
    }
  }
}
