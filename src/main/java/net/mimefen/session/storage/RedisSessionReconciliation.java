/*
 * Periodically repairs the Redis set that indexes session ids against the per-session data
 * buckets. A single-thread scheduler runs this object with a fixed delay; each run takes a
 * cluster-wide Redisson lock without waiting, first drops index ids whose bucket is gone, then
 * scans data keys and adds ids the index lacks. The running flag keeps runs in one process from
 * overlapping, the shutdown flag stops the loops between batches and keys, and each run that
 * reaches the Redis check is recorded in the stats.
 */
package net.mimefen.session.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.mimefen.document.client.RedisClient;
import net.mimefen.id.SessionId;
import net.mimefen.session.keynamespace.SessionKeyNamespace;
import net.mimefen.system.environment.Environment;
import net.mimefen.system.environment.EnvironmentReader;
import net.mimefen.system.environment.EnvironmentRoot;
import net.mimefen.utils.threads.ExecutorShutdownHelper;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.jetbrains.annotations.NotNull;
import org.redisson.api.RBatch;
import org.redisson.api.RBucket;
import org.redisson.api.RFuture;
import org.redisson.api.RKeys;
import org.redisson.api.RLock;
import org.redisson.api.RSet;
import org.redisson.api.options.KeysScanOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the session index set in line with the per-session data buckets. Index ids without a
 * bucket are removed, and buckets without an index id are added back. Settings come from the
 * "mimefen.redis.session.reconciliation" prefix.
 */
@EnvironmentRoot(prefix = "mimefen.redis.session.reconciliation")
public class RedisSessionReconciliation implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(RedisSessionReconciliation.class);

    /**
     * Off by default; start and triggerNow do nothing until it is set from the environment.
     */
    @Environment(name = "enabled")
    private boolean enabled = false;

    /**
     * Reconciliation interval in milliseconds
     */
    @Environment(name = "interval")
    private int interval = 15000;

    /**
     * Maximum batch size for reconciliation operations
     */
    @Environment(name = "batch.size")
    private int batchSize = 100;

    /**
     * Maximum allowed duration for a single reconciliation run (in milliseconds)
     */
    @Environment(name = "duration")
    private int maxDuration = 60000;

    private final RedisClient redisClient;
    private final SessionKeyNamespace sessionKeyName;
    /**
     * The index set at "ns:session:index"; each phase reads a full snapshot of it.
     */
    private final RSet<String> sessionIndex;
    /**
     * Shared by every node with the same namespace, so only one of them reconciles at a time.
     */
    private final RLock reconciliationLock;
    /**
     * One worker thread, so scheduled runs and triggerNow runs queue on it one after another.
     */
    private final ScheduledExecutorService scheduler;
    /**
     * True while run is working; compareAndSet lets only one caller in at a time.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Never reset once set, so a stopped instance cannot reconcile again.
     */
    private final AtomicBoolean shutdownRequested = new AtomicBoolean(false);
    /**
     * Null until start() schedules the task. Without it, shutdown() still stops the executor, which
     * triggerNow() may use before start().
     */
    private ScheduledFuture<?> scheduledTask;

    /**
     * Reconciliation statistics for monitoring
     */
    public static class ReconciliationStats {
        private long lastRunTimestamp = 0;
        private long totalRuns = 0;
        private long orphanedIndexEntriesFixed = 0;
        private long missingIndexEntriesFixed = 0;
        private long errors = 0;
        private long lastRunDurationMs = 0;

        /**
         * Adds one run's fix counts to the totals and keeps only the latest duration and
         * timestamp; each getter shares the lock, so it never sees a half-applied update.
         */
        public synchronized void recordRun(final long durationMs, final long orphaned, final long missing,
                                           final boolean hadError) {
            this.lastRunTimestamp = System.currentTimeMillis();
            this.totalRuns++;
            this.orphanedIndexEntriesFixed += orphaned;
            this.missingIndexEntriesFixed += missing;
            this.lastRunDurationMs = durationMs;
            // Counts runs that ended in an error, at most one per run, not individual exceptions.
            if (hadError) {
                this.errors++;
            }
        }

        public synchronized long getLastRunTimestamp() {
            return lastRunTimestamp;
        }

        public synchronized long getTotalRuns() {
            return totalRuns;
        }

        public synchronized long getOrphanedIndexEntriesFixed() {
            return orphanedIndexEntriesFixed;
        }

        public synchronized long getMissingIndexEntriesFixed() {
            return missingIndexEntriesFixed;
        }

        public synchronized long getErrors() {
            return errors;
        }

        public synchronized long getLastRunDurationMs() {
            return lastRunDurationMs;
        }
    }

    /**
     * One live instance handed out by getStats and updated by the worker thread.
     */
    private final ReconciliationStats stats = new ReconciliationStats();

    /**
     * Resolves the index and lock names from the namespace, e.g. "ns:session:index" and
     * "ns:session:lock:reconciliation", then reads the annotated settings, which replace the field
     * defaults above.
     */
    public RedisSessionReconciliation(final @NotNull RedisClient redisClient, final @NotNull String namespace) {
        this.redisClient = redisClient;
        this.sessionKeyName = new SessionKeyNamespace(namespace);
        this.sessionIndex = this.redisClient.getClient()
                .getSet(this.sessionKeyName.indexKey());
        this.reconciliationLock = redisClient.getClient()
                .getLock(this.sessionKeyName.reconciliationLockKey());
        this.scheduler = Executors.newSingleThreadScheduledExecutor(
                BasicThreadFactory.builder().namingPattern("Session Reconciliation").build());

        EnvironmentReader.forInstance(this)
                .withLogger(LOGGER)
                .scan();
    }

    /**
     * Start the reconciliation process as a periodic background task
     */
    public void start() {
        if (!enabled) {
            LOGGER.info("Session reconciliation is disabled");
            return;
        }

        // Because run catches every Exception, a periodic task stays live until cancelled, so a
        // second start is refused.
        if (scheduledTask != null && !scheduledTask.isDone()) {
            LOGGER.warn("Reconciliation task is already running");
            return;
        }

        LOGGER.info("Starting session reconciliation with an interval of {} ms, a maximum execution time of {} ms, " +
                "and a batch size of {}", interval, maxDuration, batchSize);
        // The first run waits one interval, and each later run starts an interval after the
        // previous one ends, e.g. 15000 ms from finish to start.
        scheduledTask = scheduler.scheduleWithFixedDelay(this, interval, interval, TimeUnit.MILLISECONDS);
    }

    /**
     * Shutdown the reconciliation scheduler
     */
    public void shutdown() {
        // Set before cancelling so a run already in progress stops at its next batch or key check.
        shutdownRequested.set(true);

        if (scheduledTask != null) {
            // false lets a run in progress finish instead of interrupting it.
            scheduledTask.cancel(false);
            ExecutorShutdownHelper.shutdown(this.scheduler, "Session Reconciliation", 30000,
                    TimeUnit.MILLISECONDS, false);
            LOGGER.info("Session reconciliation stopped");
        } else {
            this.scheduler.shutdown();
        }
    }

    @Override
    public void run() {
        // Prevent concurrent reconciliation runs on the same instance
        if (!running.compareAndSet(false, true)) {
            LOGGER.warn("Reconciliation already running, skipping this cycle");
            return;
        }

        // Check for shutdown before acquiring the distributed lock
        if (shutdownRequested.get()) {
            return;
        }

        // Counters start at zero so a run that fails before any fix is recorded with zero fixes.
        final long startTime = System.currentTimeMillis();
        long orphanedCount = 0;
        long missingCount = 0;
        boolean hadError = false;

        try {
            // Returning here still passes through the outer finally, so the skipped run is counted
            // in the stats.
            if (redisClient.isDown()) {
                LOGGER.debug("Redis connection is down, skipping reconciliation");
                return;
            }

            // Try to acquire the distributed lock (non-blocking)
            if (!reconciliationLock.tryLock(0, this.maxDuration, TimeUnit.MILLISECONDS)) {
                LOGGER.debug("Another node is performing reconciliation, skipping");
                return;
            }

            try {
                LOGGER.info("Starting to reconcile the session index");

                // Part 1: Remove orphaned index entries (index has entry but no data bucket)
                final Set<String> indexSessionIds = this.sessionIndex.readAll();
                // The snapshot is taken before removal, so ids added to the index during this
                // phase are checked in a later run.
                orphanedCount = reconcileIndexEntries(indexSessionIds);

                // Part 2: Add missing index entries (data bucket exists but not in index)
                missingCount = reconcileMissingIndexEntries();

                final long duration = System.currentTimeMillis() - startTime;
                if (orphanedCount > 0 || missingCount > 0) {
                    LOGGER.info("Reconciliation completed: orphaned={}, missing={}, duration={} ms",
                            orphanedCount, missingCount, duration);
                } else {
                    LOGGER.info("Reconciliation completed: no issues found, duration={}ms", duration);
                }
            } finally {
                // Checks ownership first, because after the lease runs out the lock may belong to
                // another node and unlocking it would throw.
                if (reconciliationLock.isHeldByCurrentThread()) {
                    reconciliationLock.unlock();
                }
            }

        } catch (InterruptedException ex) {
            // Restores the interrupt flag, which throwing InterruptedException from the lock wait
            // cleared.
            Thread.currentThread().interrupt();
            LOGGER.warn("Reconciliation interrupted");
            hadError = true;
        } catch (Exception ex) {
            LOGGER.error("Error during reconciliation: {}", ex.getMessage(), ex);
            hadError = true;
        } finally {
            final long duration = System.currentTimeMillis() - startTime;
            stats.recordRun(duration, orphanedCount, missingCount, hadError);
            // Cleared last so a new run can begin only after this run's stats are written.
            this.running.set(false);
        }
    }

    /**
     * Reconciles index entries by removing orphaned entries (exists in index but not data bucket)
     *
     * @param indexSessionIds the set of session IDs from the index to reconcile
     * @return number of orphaned entries removed
     */
    private long reconcileIndexEntries(final @NotNull Set<String> indexSessionIds) {
        long orphanedCount = 0;
        // Copies the set into a list so it can be cut into index ranges.
        List<String> sessionIdList = new ArrayList<>(indexSessionIds);

        // Steps by batchSize, e.g. 250 ids with size 100 give slices 0-100, 100-200 and 200-250;
        // shutdown is checked before each slice.
        for (int i = 0; i < sessionIdList.size() && !shutdownRequested.get(); i += this.batchSize) {
            int end = Math.min(i + this.batchSize, sessionIdList.size());
            List<String> batch = sessionIdList.subList(i, end);

            // One Redis batch per slice, so all EXISTS checks of the slice go in a single round
            // trip instead of one per id.
            RBatch checkBatch = redisClient.getClient().createBatch();
            // Keyed by id string so each result can be mapped back to the index entry it checks.
            Map<String, RFuture<Boolean>> existsFutures = new LinkedHashMap<>();

            for (String sessionIdString : batch) {
                SessionId sessionId = SessionId.create(sessionIdString);
                existsFutures.put(sessionIdString,
                        checkBatch.getBucket(sessionKeyName.dataKeyFor(sessionId)).isExistsAsync());
            }

            // The futures complete only when execute sends the batch, so they must be read after
            // this line.
            checkBatch.execute();

            List<String> orphanedIds = new ArrayList<>();
            for (Map.Entry<String, RFuture<Boolean>> entry : existsFutures.entrySet()) {
                try {
                    // getNow(null) gives null for a future that has not completed; null is handled
                    // like a missing bucket, so that id is removed.
                    Boolean exists = entry.getValue().toCompletableFuture().getNow(null);
                    if (exists == null || !exists) {
                        orphanedIds.add(entry.getKey());
                    }
                } catch (Exception ex) {
                    LOGGER.debug("Error checking session '{}': {}", entry.getKey(), ex.getMessage());
                }
            }

            if (!orphanedIds.isEmpty()) {
                try {
                    // Removes ids one at a time; if one removal throws, those already removed stay
                    // removed but none of this slice is counted.
                    orphanedIds.forEach(this.sessionIndex::remove);
                    orphanedCount += orphanedIds.size();
                    LOGGER.debug("Removed {} orphaned index entries", orphanedIds.size());
                } catch (Exception ex) {
                    LOGGER.error("Failed to remove orphaned entries: {}", ex.getMessage());
                }
            }
        }

        return orphanedCount;
    }

    /**
     * Get current reconciliation statistics
     *
     * @return current statistics
     */
    public ReconciliationStats getStats() {
        return stats;
    }

    /**
     * Manually trigger a reconciliation run
     */
    public void triggerNow() {
        // Queues on the same single thread as scheduled runs, so it waits behind a run in
        // progress; after shutdown the executor rejects it.
        if (enabled) {
            scheduler.execute(this);
        }
    }

    /**
     * Reconciles missing index entries by scanning for data buckets that don't have corresponding index entries
     *
     * @return number of missing index entries added
     */
    private long reconcileMissingIndexEntries() {
        long missingCount = 0;

        try {
            // The data prefix ends in a colon, e.g. "ns:session:data:", so the pattern
            // "ns:session:data:*" matches only per-session keys.
            String dataKeyPrefix = sessionKeyName.dataKey();
            String dataKeyPattern = dataKeyPrefix + "*";

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Scanning for session data keys with pattern: {}", dataKeyPattern);
            }

            // A fresh snapshot, so ids removed in the first phase are absent from it.
            Set<String> indexSessionIds = this.sessionIndex.readAll();
            RKeys keys = redisClient.getClient().getKeys();

            // Redisson iterates these keys with SCAN in chunks of batchSize, loading more keys as
            // the loop advances instead of all at once.
            Iterable<String> foundKeys = keys.getKeys(
                    KeysScanOptions.defaults()
                            .pattern(dataKeyPattern)
                            .chunkSize(this.batchSize)
            );

            int scannedCount = 0;
            for (String key : foundKeys) {
                if (shutdownRequested.get()) {
                    break;
                }

                scannedCount++;

                // The text after the prefix is taken as the session id, e.g.
                // "ns:session:data:00000000000000ff" gives "00000000000000ff".
                if (key.startsWith(dataKeyPrefix)) {
                    String sessionIdString = key.substring(dataKeyPrefix.length());

                    // The snapshot check filters cheaply; addMissingSessionIdToIndex rechecks live
                    // state before writing.
                    if (!indexSessionIds.contains(sessionIdString)) {
                        if (addMissingSessionIdToIndex(sessionIdString)) {
                            missingCount++;
                        }
                    }
                }
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Scanned {} session data keys, found {} missing from index",
                        scannedCount, missingCount);
            }

        } catch (Exception ex) {
            // An error ends the scan but keeps the count of entries already added.
            LOGGER.error("Error during missing index entries reconciliation: {}", ex.getMessage(), ex);
        }

        return missingCount;
    }

    /**
     * Adds a missing session ID to the index if its data bucket exists and is not already indexed
     *
     * @param sessionIdString the session ID to add
     * @return {@code true} if the session was added to the index
     */
    private boolean addMissingSessionIdToIndex(final @NotNull String sessionIdString) {
        try {
            SessionId sessionId = SessionId.create(sessionIdString);
            RBucket<Object> bucket = redisClient.getClient()
                    .getBucket(sessionKeyName.dataKeyFor(sessionId));

            // The bucket may have expired or been deleted between the scan and this check.
            if (!bucket.isExists()) {
                LOGGER.debug("Session '{}' data bucket no longer exists, skipping", sessionIdString);
                return false;
            }

            // Another writer may have indexed the id after the snapshot was read.
            if (this.sessionIndex.contains(sessionIdString)) {
                LOGGER.debug("Session '{}' already in index", sessionIdString);
                return false;
            }

            // add returns false if the id appeared between the contains check and this call.
            boolean added = this.sessionIndex.add(sessionIdString);
            if (added) {
                LOGGER.debug("Added missing session '{}' to index", sessionIdString);
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            LOGGER.error("Error adding session '{}' to index: {}", sessionIdString, ex.getMessage());
            return false;
        }
    }
}
