package net.mimefen.session.events;

import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import net.mimefen.document.DocumentKey;
import net.mimefen.document.storage.AbstractCloudFileStorage;
import net.mimefen.document.storage.FileStorage;
import net.mimefen.document.storage.InMemoryStorageClient;
import net.mimefen.document.storage.LocalStorageId;
import net.mimefen.document.storage.StorageClient;
import net.mimefen.id.SessionId;
import net.mimefen.result.ResultException;
import net.mimefen.session.keynamespace.DocumentHistoryKeyNamespace;
import net.mimefen.session.keynamespace.DocumentKeyNamespace;
import net.mimefen.session.keynamespace.EventsKeyNamespace;
import net.mimefen.session.keynamespace.SessionKeyNamespace;
import net.mimefen.system.environment.Environment;
import net.mimefen.system.environment.EnvironmentReader;
import net.mimefen.system.environment.EnvironmentRoot;
import net.mimefen.ws.rest.document.id.DocumentId;
import net.mimefen.ws.rest.document.id.RefDocumentId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.redisson.api.AutoClaimResult;
import org.redisson.api.PendingEntry;
import org.redisson.api.RBatch;
import org.redisson.api.RBucketAsync;
import org.redisson.api.RKeysAsync;
import org.redisson.api.RLock;
import org.redisson.api.RSet;
import org.redisson.api.RSetAsync;
import org.redisson.api.RStream;
import org.redisson.api.RedissonClient;
import org.redisson.api.StreamGroup;
import org.redisson.api.StreamMessageId;
import org.redisson.api.stream.StreamCreateGroupArgs;
import org.redisson.api.stream.StreamPendingRangeArgs;
import org.redisson.api.stream.StreamRangeArgs;
import org.redisson.api.stream.StreamReadGroupArgs;
import org.redisson.client.RedisConnectionException;
import org.redisson.client.RedisException;
import org.redisson.client.RedisTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consumes session deletion events from the Redis stream and performs the corresponding document cleanup.
 * <p>
 * Each instance processes messages through a Redis Stream consumer group. The implementation supports:
 * <ul>
 *      <li>Recovery of own pending messages at startup</li>
 *      <li>Identification and recovery of pending messages from dead consumers (only by the processes that have claimed the necessary lock via {@link #lockStreamAutoClaim})</li>
 *      <li>Deletions across sessions and documents</li>
 *      <li>Optional file storage cleanup, if a compatible file storage implementation is configured</li>
 *      <li>
 *          Limits the maximum number of message deliveries. If a message in the event stream exceeds this limit, it will be
 *          moved to the dead-letter queue ({@link net.mimefen.session.events.DeadLetterQueue}) to prevent infinite processing.
 *      </li>
 *      <li>
 *          Automatically retries on Redis stream errors or temporary connection failures with a configurable delay, and retries up to
 *          {@link #maxDeliveries} times before moving a message to DLQ.
 *      </li>
 * </ul>
 *
 * <p>To prevent multiple consumers from "claiming" the same messages, the {@code autoClaim} operation is coordinated via a Redis lock.
 * Only one consumer instance can perform the {@code autoClaim} at a time. This ensures that each pending message is picked up
 * by exactly one consumer during the claim period.</p>
 */
@EnvironmentRoot(prefix = "mimefen.cluster.events.consumer")
public class EventConsumer implements Runnable {

    /***********************************************************************
     * Static Fields
     **********************************************************************/

    /**
     * Event key of the message of the Redis session stream
     */
    public static final String EVENT_KEY = "delete";

    /**
     * Logger for all consumers
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(EventConsumer.class);

    /***********************************************************************
     * Configuration Fields
     **********************************************************************/

    /**
     * Minimal idle time (in milliseconds) after which pending messages are eligible to be claimed by this consumer.
     *
     * <p>When a consumer reads messages from the stream but doesn't acknowledge them in time (due to crash or delay),
     * these messages remain in the pending entries list (PEL) and can be "claimed" by other consumners who
     * satisfy this idle-time threshold.</p>
     *
     * <p>This enables failover and recovery of unprocessed or abandoned messages in the case of legitimate processing errors.</p>
     */
    @Environment(name = "claim.timeout")
    private int autoClaimTimeout = 30000; // 30 sec

    /**
     * Controls the maximum number of eligible pending messages that can be claimed per {@code autoClaim()} call.
     * <p>
     * Balances fault tolerance with resource usage.
     */
    @Environment(name = "claim.count")
    private int autoClaimCount = 100;

    /**
     * Maximum time in milliseconds to wait between retries after a connection error occurs during event processing.
     * This prevents overwhelming the system under repeated failures by limiting the upper bound of the retry delay.
     */
    @Environment(name = "retry.delay.maximum")
    private int retryDelayMaximum = 30000;

    /**
     * Delay in milliseconds to pause message processing after an error before continuing.
     * Used to back off temporarily when errors occur in the event flow,
     * preventing rapid failure loops (e.g. fast retries under persistent issues).
     */
    @Environment(name = "error.delay")
    private int errorDelay = 2000;

    /**
     * Defines how many pending session deletion messages are fetched from the stream per execution.
     */
    @Environment(name = "query.count")
    private int messageCount = 100;

    /**
     * Maximum time in milliseconds to block while waiting for new session deletion messages from the Redis stream.
     */
    @Environment(name = "query.delay")
    private int delay = 10000;

    /**
     * Maximum number of delivery attempts for a message before sending it to the dead-letter queue.
     * Controls how many times a message can be retried during recovery or processing before being moved to DLQ.
     */
    @Environment(name = "max.deliveries")
    private int maxDeliveries = 5;

    /***********************************************************************
     * Member Fields
     **********************************************************************/

    /**
     * Client reference to be verified.
     */
    private final StorageClient<?> client;

    /**
     * Global Redisson reference.
     */
    private final RedissonClient redisson;

    /**
     * Session stream of this environment.
     */
    private final RStream<String, StorageStreamEvent> stream;

    /**
     * Dead-Letter-Queue
     */
    private final DeadLetterQueue deadLetterQueue;

    /**
     * Distributed lock for claiming messages from the stream <br>
     * Ensures that only one consumer can apply {@code autoClaim} to the Redis event stream at a time.
     * This prevents an unintended inflation of the number of recoveries of previously deleted messages.
     */
    private final RLock lockStreamAutoClaim;

    /**
     * Consumer group id
     */
    private final String consumerGroup;

    /**
     * Consumer id
     */
    private final String consumerName;

    /**
     * Stream key
     */
    private final String streamKey;

    /**
     * Key name wrapper for session metadata and metadata indexing.
     */
    private final SessionKeyNamespace sessionKeyName;

    /**
     * Key name wrapper for document-specific data stored under session namespace.
     */
    private final DocumentKeyNamespace documentKeyName;

    /**
     * Key name wrapper for document history data stored under session namespace.
     */
    private final DocumentHistoryKeyNamespace idGeneratorKeyName;

    /**
     * Flag which indicates whether the consumer is running.
     */
    private volatile boolean running = true;

    /**
     * File storage client reference
     */
    private final FileStorage fileStorage;

    /**
     * Whether the Redisson instance is running in cluster mode.
     */
    private final boolean isCluster;

    /***********************************************************************
     * Public Methods
     **********************************************************************/

    /**
     * Initializes the stream monitor for session lifecycle events.
     * <p>
     * Redis streams do not need to exist beforehand. In case of error, check whether the passed
     * parameters are correct.
     * <p>
     * The stream key is derived from the namespace via {@link EventsKeyNamespace#create(String)}.
     */
    public EventConsumer(
            @NotNull RStream<String, StorageStreamEvent> stream,
            @NotNull DeadLetterQueue deadLetterQueue,
            @NotNull InMemoryStorageClient<?, ?> inMemoryStorageClient,
            @NotNull FileStorage fileStorage,
            @NotNull String namespace,
            @NotNull String consumerGroup,
            @NotNull String consumerName) {
        // Scan properties with annotation Environment
        EnvironmentReader.forInstance(this).withLogger(LOGGER).scan();

        // Reference to the InMemoryStorage for terminate/reconnect
        this.client = inMemoryStorageClient;

        // Redisson instance
        this.redisson = (RedissonClient) inMemoryStorageClient.getClient();

        // Dead-Letter-Queue
        this.deadLetterQueue = deadLetterQueue;

        // Cluster mode indicator
        this.isCluster = redisson.getConfig().isClusterConfig();

        // FileStorage client
        this.fileStorage = fileStorage;

        // Indexed key name wrappers (to build Redis key names)
        this.sessionKeyName = new SessionKeyNamespace(namespace);
        this.documentKeyName = new DocumentKeyNamespace(namespace);
        this.idGeneratorKeyName = new DocumentHistoryKeyNamespace(namespace);

        // Set stream key and consumer group
        this.streamKey = EventsKeyNamespace.create(namespace);
        this.consumerGroup = consumerGroup;
        this.consumerName = consumerName;

        // Set stream
        this.stream = stream;

        // Create global distributed lock for the consumer
        this.lockStreamAutoClaim = redisson.getLock(EventsKeyNamespace.createLock(namespace) + ":claim");

        // Create consumer group, if it doesn't exist
        checkGroup();
    }

    /**
     * Create the consumer group if it does not exist yet. Multiple consumer groups can exist
     * for one Redis stream. For the correct operation we need to check
     * whether the group exists.
     * <p>
     * The group is created with the flag {@link StreamCreateGroupArgs#makeStream()}, which ensures
     * the stream exists.
     */
    private synchronized void checkGroup() {
        try {
            boolean createGroup = true;
            // Listing the groups of a missing stream fails in Redis, so existence is checked
            // first. A missing stream means the group must be created.
            if (stream.isExists()) {
                List<StreamGroup> streamGroups = stream.listGroups();
                for (StreamGroup streamGroup : streamGroups) {
                    if (streamGroup.getName().equals(consumerGroup)) {
                        createGroup = false;
                        break;
                    }
                }
            }
            // Another instance may create the same group concurrently. Redis then rejects this
            // call as a duplicate, and the catch below only logs it.
            if (createGroup) {
                LOGGER.info("{}: Creating the consumer group '{}' for the event stream '{}'", consumerName, consumerGroup, streamKey);
                // makeStream creates an empty stream when none exists, so the group can be set up
                // before any event was published.
                stream.createGroup(StreamCreateGroupArgs.name(consumerGroup).makeStream());
            }
        } catch (Exception ex) {
            LOGGER.error("{}: Failed to create consumer group '{}'", consumerName, ex.getMessage());
        }
    }

    /**
     * Flag the consumer as terminated and delete itself from the consumer group, unless it still
     * has pending messages
     */
    public void shutdown() {
        LOGGER.info("{}: Shutdown initiated", consumerName);

        // Cleared first so the run loop stops even if the Redis calls below fail or are skipped.
        running = false;

        // Client connection is down, the consumer cannot be removed
        if (client.isDown()) {
            // No Redis call is possible on a disconnected client, so the consumer stays registered
            // in the group together with its pending entries.
            LOGGER.warn("{}: Cannot shut down properly because the client connection was disconnected", consumerName);
            return;
        }

        // Remove consumer from the consumer group, if the stream still exists.
        if (stream != null) {
            try {
                // Removing a consumer in Redis also discards its pending entries, so a consumer
                // that still has messages read but not acknowledged stays in the group, where
                // other consumers can claim them.
                if (stream.isExists() && !stream.getPendingInfo(consumerGroup).getConsumerNames().containsKey(consumerName)) {
                    stream.removeConsumer(consumerGroup, consumerName);
                }
            } catch (Exception ex) {
                LOGGER.error("{}: Failed to remove consumer '{}' from stream '{}': {}", consumerName, consumerName, streamKey, ex.getMessage());
            }
        }
    }

    /***********************************************************************
     * Methods of the Interface Runnable
     **********************************************************************/

    /**
     * Initialize the stream handling:
     * <ol>
     *                      <li>The consumer group is created, if it isn't present. This is done in the constructor.</li>
     *                      <li>The consumer goes through owned pending messages and processes them (one-time).</li>
     *                      <li>A lock is requested to transfer abandoned pending messages of all consumers in the stream.
     *                      Old pending entries are taken over and processed. If the lock cannot be acquired, this step is skipped.</li>
     *                      <li>The stream is queried for up to {@link #messageCount} new messages, waiting at most {@link #delay} ms.
     *                      Messages that have not been delivered are processed. In case of successful processing, the
     *                      message is acknowledged.</li>
     * </ol>
     * If an exception occurs in the query-loop, the query is delayed by {@link #errorDelay} ms.
     * The thread ends if it was interrupted or the consumer was shut down.
     */
    @Override
    public void run() {
        LOGGER.info("{}: Starting monitoring for event stream '{}'", consumerName, streamKey);

        // Recover own pending messages
        recoverOwnPendingMessages();

        // Start query of the stream
        StreamReadGroupArgs args = StreamReadGroupArgs
                .neverDelivered()
                .count(messageCount)
                .timeout(Duration.ofMillis(delay));

        // Recovery Delay Configuration
        int retrySleep = 1000; // Initial Retry Delay

        // The loop ends when shutdown clears running or the thread is interrupted. A blocking
        // readGroup can delay noticing either by up to delay ms.
        while (running && !Thread.currentThread().isInterrupted()) {

            try {
                // Waiting for stream to be created
                if (!stream.isExists()) {
                    // readGroup is not called while the stream is missing; the loop re-checks its
                    // existence every retrySleep ms.
                    TimeUnit.MILLISECONDS.sleep(retrySleep);
                    continue;
                }

                // Recovery of pending messages from dead consumers
                recoverForeignPendingMessages();

                // Wait for new messages
                Map<StreamMessageId, Map<String, StorageStreamEvent>> read = stream.readGroup(consumerGroup, consumerName, args);
                // readGroup can block for up to delay ms (10000 by default), so shutdown may have
                // been requested meanwhile. Leaving here keeps the just-read messages
                // unacknowledged in this consumer's pending list.
                if (!running) {
                    break;
                }

                // Handle ready messages
                if (read != null && !read.isEmpty()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Event Consumer ({}): Found {} pending messages in stream '{}'", consumerName, read.size(), streamKey);
                    }
                    for (Map.Entry<StreamMessageId, Map<String, StorageStreamEvent>> message : read.entrySet()) {
                        Map<String, StorageStreamEvent> payload = message.getValue();
                        if (payload != null && !payload.isEmpty() && payload.containsKey(EVENT_KEY)) {
                            StorageStreamEvent storageStreamEvent = payload.get(EVENT_KEY);
                            // A message at or above the delivery limit is published to the DLQ and
                            // acknowledged inside checkRetries, so it must not be handled or
                            // acknowledged again here.
                            if (checkRetries(message.getKey(), storageStreamEvent, maxDeliveries)) {
                                continue;
                            }
                            boolean success = handleMessage(storageStreamEvent);
                            // Failed messages stay unacknowledged in the pending list. They become
                            // claimable by recoverForeignPendingMessages once idle for
                            // autoClaimTimeout ms, which raises their delivery count.
                            if (success) {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("{}: Message '{}' successfully processed.", consumerName, message.getKey().toString());
                                }
                                stream.ack(consumerGroup, message.getKey());
                            }
                        }
                    }
                    // The backoff resets only after a read that returned messages. An idle but
                    // healthy stream keeps the last value, which then also sets the polling
                    // interval while the stream is missing.
                    retrySleep = 1000;
                }
            } catch (RedisConnectionException | RedisTimeoutException | ClassCastException ex) {
                // Errors raised while shutting down are neither logged nor delayed, so the loop
                // ends promptly.
                if (running) {
                    // This covers:
                    // - Shutdown errors (Redis connection failure during shutdown or operation)
                    // - Deserialization errors caused by Redis protocol mismatches (e.g., NAT or misconfigured proxies)
                    // These are treated like connection loss and logged accordingly, then the thread sleeps before retrying.
                    LOGGER.error("{}: Connection to event stream lost. Retrying in {} ms", consumerName, retrySleep);
                    sleep(retrySleep);
                    // Exponential backoff: with the defaults the waits are 1000, 2000, 4000, 8000
                    // and 16000 ms, then stay at the retryDelayMaximum cap of 30000.
                    retrySleep = Math.min(retrySleep * 2, retryDelayMaximum);
                }
            } catch (RedisException ex) {
                // Generic Exception: Logging, sleep, no hard failure.
                if (running) {
                    LOGGER.error("{}: Exception during processing of the event stream: {} (execution is delayed by {} ms)", consumerName, ex.getMessage(), errorDelay);
                    // A consumer group whose creation failed before, e.g. in the constructor, is
                    // created here, so the next read can find it.
                    checkGroup();
                    sleep(errorDelay);
                }
            } catch (Exception ex) {
                // Shutdown check
                if (!running) {
                    break;
                }
                // Stop by request
                if (ex instanceof InterruptedException || ex.getCause() instanceof InterruptedException) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("{}: Thread was interrupted.", consumerName);
                    }
                    // Restores the interrupt flag cleared by the caught exception, so the caller
                    // of run can still see it.
                    Thread.currentThread().interrupt();
                    break;
                }
                // Other Exceptions
                LOGGER.error("{}: Execution exception: {} (execution is delayed by {} ms)", consumerName, ex.getMessage(), errorDelay, ex); // Log complete exception for further analysis
                sleep(errorDelay);
            }
        }

        LOGGER.info("{}: Shutdown finished", consumerName);
    }

    /***********************************************************************
     * Methods of the Class
     **********************************************************************/

    /**
     * Utility method for Thread.sleep management
     *
     * @param ms sleep time in ms
     */
    private void sleep(int ms) {
        // No sleep once shutdown was requested, so stopping is not delayed by a pending backoff.
        if (!running) {
            return;
        }
        try {
            TimeUnit.MILLISECONDS.sleep(ms);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag; the while condition in run checks it and ends the loop.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Attempts to claim and process abandoned pending messages from other dead consumers in the Redis stream.
     *
     * <p>This method uses Redis Stream's {@code autoClaim} feature to reassign messages that remain unacknowledged
     * for at least {@code autoClaimTimeout} milliseconds. Messages are claimed
     * using the cursor {@link StreamMessageId#MIN}, and up to {@code autoClaimCount} messages are retrieved.</p>
     *
     * <p><strong>Lock behavior:</strong> Only one consumer can execute this method at a time. This is enforced via
     * the {@code lockStreamAutoClaim} distributed lock. If the lock is already held, this method exits immediately.</p>
     */
    private void recoverForeignPendingMessages() {
        // tryLock does not wait. If another consumer holds the claim lock, this pass skips
        // recovery and goes straight to reading new messages.
        try {
            // Lock for non-exclusive but rare command
            if (lockStreamAutoClaim.tryLock()) {
                // Claim abandoned messages for this consumer with the lock
                AutoClaimResult<String, StorageStreamEvent> result =
                        stream.autoClaim(
                                consumerGroup,
                                consumerName,
                                autoClaimTimeout,
                                TimeUnit.MILLISECONDS,
                                StreamMessageId.MIN,
                                autoClaimCount);
                // Each call starts from StreamMessageId.MIN and claims at most autoClaimCount
                // entries. Claiming resets their idle time, so the next batch is picked up on a
                // later loop iteration.
                if (result != null && !result.getMessages().isEmpty()) {
                    // Process pending messages
                    for (Map.Entry<StreamMessageId, Map<String, StorageStreamEvent>> entry : result.getMessages().entrySet()) {
                        LOGGER.info("{}: Pending message ‘{}’ was found in stream ‘{}’ and claimed for execution", consumerName, entry.getKey().toString(), streamKey);
                        // A claimed entry without the delete field yields null here. Below the
                        // delivery limit, handleMessage then acknowledges it without deleting
                        // anything.
                        StorageStreamEvent storageStreamEvent = entry.getValue().get(EVENT_KEY);
                        if (checkRetries(entry.getKey(), storageStreamEvent, maxDeliveries)) {
                            continue;
                        }
                        boolean success = handleMessage(storageStreamEvent);
                        if (success) {
                            stream.ack(consumerGroup, entry.getKey());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Unacknowledged messages stay pending and are claimed again on a later pass
            LOGGER.error("{}: Failed to recover pending messages of other consumers: {}", consumerName, e.getMessage());
        } finally {
            // tryLock may have failed or thrown, so unlock only when this thread really holds the
            // lock. Redisson throws when unlocking a lock the current thread does not hold.
            if (lockStreamAutoClaim.isHeldByCurrentThread()) {
                lockStreamAutoClaim.unlock();
            }
        }
    }

    /**
     * Attempts to recover own pending messages from the Redis stream at startup.
     *
     * <p>This method is executed only once when the consumer starts. It scans the Pending Entries List (PEL)
     * of the current consumer group for messages that were delivered to this consumer name but not yet acknowledged.
     * Each such message is processed immediately through:
     *
     * <ul>
     *     <li>Direct range lookup via {@code stream.range(streamRangeArgs)}</li>
     *     <li>Invoked {@link #handleMessage(StorageStreamEvent)} and, if successful, acknowledged</li>
     * </ul>
     *
     * <p><strong>Max Retries:</strong> Before processing its own pending messages, we check their current deliverability.
     * If a message has already reached the maximum number of deliveries, it is sent to the DLQ and no longer considered for
     * processing, to prevent processing messages in an endless loop.</p>
     *
     * <p>This approach ensures that no previously seen message is lost or silently ignored after a restart.</p>
     */
    private void recoverOwnPendingMessages() {
        // The whole scan runs in one try block, so an exception on any entry stops recovery of all
        // later entries. They stay pending and can be claimed later via autoClaim.
        try {
            LOGGER.info("{}: Check and recover own pending messages (one-time execution at startup)", consumerName);
            // ArgBuilders
            StreamPendingRangeArgs streamPendingRangeArgs =
                    StreamPendingRangeArgs
                            .groupName(consumerGroup)
                            .startId(StreamMessageId.MIN)
                            .endId(StreamMessageId.MAX)
                            .count(Integer.MAX_VALUE)
                            .consumerName(consumerName);

            // count(Integer.MAX_VALUE) lists every pending entry of this consumer in one call.
            List<PendingEntry> pendingEntryList = stream.listPending(streamPendingRangeArgs);

            // Is there any pending entry?
            if (pendingEntryList == null || pendingEntryList.isEmpty()) {
                return;
            }
            LOGGER.info("{}: Found {} own pending messages", consumerName, pendingEntryList.size());
            // Go through all pending messages for this consumer
            for (PendingEntry pendingEntry : pendingEntryList) {
                // Check retry limit and proactively move to DLQ if exceeded
                if (pendingEntry.getLastTimeDelivered() >= maxDeliveries) {
                    StreamMessageId id = pendingEntry.getId();
                    StreamRangeArgs streamRangeArgs =
                            StreamRangeArgs.startId(id).endId(id).count(1);
                    Map<StreamMessageId, Map<String, StorageStreamEvent>> message =
                            stream.range(streamRangeArgs);
                    // A range with equal start and end returns the entry only while it is still in
                    // the stream. If it was trimmed or deleted, the map is empty and the pending
                    // entry is neither handled nor acknowledged.
                    for (Map.Entry<StreamMessageId, Map<String, StorageStreamEvent>> entry : message.entrySet()) {
                        StorageStreamEvent evt = entry.getValue().get(EVENT_KEY);
                        LOGGER.error("{}: Message '{}' reached max deliveries ({}) and will be moved to DLQ", consumerName, evt, maxDeliveries);
                        deadLetterQueue.publish(DeadLetterMessage.create(DeadLetterQueue.Origin.EVENT_CONSUMER)
                                .id(id)
                                .storageStreamEvent(evt)
                                .deliveries(pendingEntry.getLastTimeDelivered())
                                .reason("max deliveries reached (startup)"));
                        // The acknowledgement follows a successful DLQ publish. If publish throws,
                        // the outer catch ends recovery and the entry stays pending.
                        stream.ack(consumerGroup, pendingEntry.getId());
                    }
                    continue;
                }
                LOGGER.info("{}: Recovery of own pending message: consumer name={}, id={}, idle time: {}, delivered count={}",
                        consumerName, pendingEntry.getConsumerName(), pendingEntry.getId(), pendingEntry.getIdleTime(), pendingEntry.getLastTimeDelivered());

                // Create RangeArgs with the same MessageId
                StreamMessageId id = pendingEntry.getId();
                StreamRangeArgs streamRangeArgs = StreamRangeArgs.startId(id).endId(id).count(1);
                // Retrieve message payloads
                Map<StreamMessageId, Map<String, StorageStreamEvent>> message = stream.range(streamRangeArgs);
                for (Map.Entry<StreamMessageId, Map<String, StorageStreamEvent>> entry : message.entrySet()) {
                    // A missing delete field gives null, which handleMessage treats as
                    // acknowledgeable.
                    boolean success = handleMessage(entry.getValue().get(EVENT_KEY));
                    if (success) {
                        stream.ack(consumerGroup, pendingEntry.getId());
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("{}: Failed to recover own pending messages: {}", consumerName, e.getMessage());
        }
    }

    /**
     * Checks whether a pending message reached the maximum number of deliveries and, if so, moves it to the DLQ.
     * Returns true when the message was moved (and acked), false otherwise.
     */
    private boolean checkRetries(@NotNull StreamMessageId streamMessageId,
                                 @NotNull StorageStreamEvent storageStreamEvent,
                                 int maxDeliveries) {
        try {
            StreamPendingRangeArgs args = StreamPendingRangeArgs.groupName(consumerGroup)
                    .startId(streamMessageId)
                    .endId(streamMessageId)
                    .count(1);
            // There is no consumer filter, so the count is read from the group's pending list
            // whoever owns the entry. Start equal to end with count(1) selects just this id.
            List<PendingEntry> pel = stream.listPending(args);
            // An entry that is no longer pending, e.g. one acknowledged meanwhile, has no delivery
            // count and is handled normally.
            if (pel == null || pel.isEmpty()) {
                return false;
            }
            long deliveries = pel.getFirst().getLastTimeDelivered();
            // The delivery count starts at 1 with the first read and grows with each claim. With
            // maxDeliveries 5, a failing message is handled at deliveries 1 to 4 and moved to the
            // DLQ at the fifth.
            if (deliveries < maxDeliveries) {
                return false;
            }
            // Move the message to DLQ and acknowledge it in the main stream
            LOGGER.error("{}: Message '{}' reached max deliveries ({}) and will be moved to DLQ", consumerName, streamMessageId, maxDeliveries);
            DeadLetterMessage message = DeadLetterMessage.create(DeadLetterQueue.Origin.EVENT_CONSUMER)
                    .id(streamMessageId)
                    .storageStreamEvent(storageStreamEvent)
                    .deliveries(deliveries)
                    .reason("max deliveries reached (claimed)");
            deadLetterQueue.publish(message);
            stream.ack(consumerGroup, streamMessageId);
            return true;
        } catch (Exception e) {
            // Be conservative: do not ack on failure to inspect; will be retried
            return false;
        }
    }

    /**
     * Validates a session deletion stream event and performs the session or document removal in Redis
     * and in the file storage.
     *
     * <p>This method is invoked after a message has been retrieved either via:</p>
     * <ul>
     *     <li>{@link #run()},</li>
     *     <li>{@link #recoverOwnPendingMessages()} or</li>
     *     <li>{@link #recoverForeignPendingMessages()}</li>
     * </ul>
     *
     * <p><strong>Deletion only occurs</strong> if the event contains a session id. If a document id is present,
     * only that document is deleted, otherwise the complete session.</p>
     *
     * <p>If the event or the session id is missing, deletion is skipped, and {@code true} is returned
     * to ensure such messages are acknowledged regardless.</p>
     *
     * @param storageStreamEvent The storage stream event
     * @return {@code true}, if the message can be acknowledged.
     */
    private boolean handleMessage(@Nullable StorageStreamEvent storageStreamEvent) {

        // Check storageStreamEvent
        if (storageStreamEvent == null) {
            LOGGER.error("The event entry in the stream is null. The session cannot be processed. The stream entry is removed and acknowledged.");
            // Returning true acknowledges a malformed entry, since redelivering it could never
            // succeed.
            return true;
        }

        // Check session id
        if (storageStreamEvent.getSessionId() == null || storageStreamEvent.getSessionId().isEmpty()) {
            LOGGER.error("The event entry in the stream does not have a valid session id. The session cannot be processed. The stream entry is removed and confirmed.");
            return true;
        }

        try {
            boolean removed;
            // Delete document
            if (storageStreamEvent.getDocumentId() != null && !storageStreamEvent.getDocumentId().isEmpty()) {
                // A document id that cannot be parsed throws. The catch below returns false, and
                // the message stays pending until the delivery limit moves it to the DLQ.
                DocumentId documentId = RefDocumentId.parse(storageStreamEvent.getDocumentId());
                DocumentKey documentKey = DocumentKey.create(storageStreamEvent.getSessionId(), documentId);
                removed = removeDocumentInBatch(documentKey);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("{}:Deleted document '{}' from file storage '{}'", consumerName, documentKey, fileStorage.getProviderName());
                }
            } else {
                // Delete session
                removed = removeCompleteSessionInBatch(storageStreamEvent.getSessionId());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("{}:Deleted session '{}' from file storage '{}'", consumerName, storageStreamEvent.getSessionId().getId(), fileStorage.getProviderName());
                }
            }

            // File storage handling
            if (removed) {
                removed = removeFromFileStorage(storageStreamEvent);
            }

            // Message can be confirmed
            return removed;
        } catch (Exception ex) {
            LOGGER.error("{}: Failed to delete session '{}': {}", consumerName, storageStreamEvent.getSessionId().getId(), ex.getMessage());
            return false;
        }
    }

    /**
     * Removes the files of a session or document from a cloud file storage. Other file storage
     * implementations are not handled here.
     *
     * @param storageStreamEvent StorageStreamEvent
     * @return true, if the file storage has handled the expired session or needs no handling, otherwise false.
     */
    private boolean removeFromFileStorage(@NotNull StorageStreamEvent storageStreamEvent) {
        // Only cloud storages are cleaned up here. Any other storage falls through to true, so the
        // message is acknowledged.
        if (fileStorage instanceof AbstractCloudFileStorage<?> cloudFileStorage) {
            LocalStorageId localStorageId;
            try {
                if (storageStreamEvent.getDocumentId() != null && !storageStreamEvent.getDocumentId().isEmpty()) {
                    // Scoped to the document when the event names one, otherwise to the whole
                    // session, matching the Redis deletion done before.
                    localStorageId = LocalStorageId.create(storageStreamEvent.getSessionId(), RefDocumentId.parse(storageStreamEvent.getDocumentId()));
                } else {
                    localStorageId = LocalStorageId.create(storageStreamEvent.getSessionId());
                }
                cloudFileStorage.remove(localStorageId);
                return true;
            } catch (ResultException ex) {
                LOGGER.error("{}: Failed to delete files in session '{}' (message remains pending), because file storage '{}' throws an exception: {}",
                        consumerName,
                        storageStreamEvent.getSessionId().getId(),
                        fileStorage.getProviderName(),
                        ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes a document, its index entries and its history data using a Redis batch.
     * <p>
     * The batch covers:</p>
     * <ul>
     *     <li>Index references to the document in the document index set.</li>
     *     <li>All Redis keys of the document (outside the batch in cluster mode).</li>
     *     <li>The history metadata of the document</li>
     * </ul>
     *
     * @param documentKey The unique identifier of the document within the session.
     * @return true after batch execution.
     */
    private boolean removeDocumentInBatch(@NotNull DocumentKey documentKey) {
        // Job is done -> Build batch to reduce network overhead
        RBatch batch = redisson.createBatch();
        // The method references bind the set, key and bucket operations to the batch, so they are
        // queued and sent together by execute().
        removeDocument(documentKey, batch::getSet, batch::getKeys, batch::getBucket);
        batch.execute();
        // In cluster mode, the pattern deletion is executed outside the batch
        if (isCluster) {
            String key = documentKeyName.dataKeyFor(documentKey) + "*";
            // The returned future is not awaited. The method returns true, and the message is
            // acknowledged without waiting for this deletion.
            redisson.getKeys().deleteByPatternAsync(key);
        }
        return true;
    }

    /**
     * Performs the actual document deletion logic for a single document.
     * <p>
     * This method:
     * <ul>
     *     <li>Removes the {@link DocumentKey} from the global document index set.</li>
     *     <li>Deletes all Redis entries related to the document by key pattern (not in cluster mode).</li>
     *     <li>Deletes the history entry associated with the document.</li>
     * </ul>
     *
     * @param documentKey        The document key
     * @param operationSet       Provider for Redis Set operations
     * @param operationKeys      Provider for Redis Key-Pattern deletions
     * @param operationGenerator Provider for Redis Bucket operations
     */
    private void removeDocument(@NotNull DocumentKey documentKey,
                                @NotNull Function<String, RSetAsync<DocumentKey>> operationSet,
                                @NotNull Supplier<RKeysAsync> operationKeys,
                                @NotNull Function<String, RBucketAsync<Object>> operationGenerator) {
        // Delete the matching document ids in the document set
        RSet<DocumentKey> documentIdsSet = redisson.getSet(documentKeyName.indexKey());
        // The index set is read through the plain client, not the batch, so every document of
        // every session is iterated right now. Only the removals are queued in the batch.
        Iterator<DocumentKey> it = documentIdsSet.iterator();
        while (it.hasNext()) {
            DocumentKey entry = it.next();
            // Matches by session and by document id string rather than by DocumentKey equality, so
            // every index entry for this document is removed.
            if (entry.getSessionId().equals(documentKey.getSessionId()) && entry.getDocumentId().getId().equals(documentKey.getDocumentId().getId())) {
                operationSet.apply(documentKeyName.indexKey()).removeAsync(entry);
            }
        }
        // Delete all keys, matching the document namespace
        if (!isCluster) {
            // The trailing "*" also matches the data key itself, so one pattern deletes the
            // document's data and every key starting with it.
            String key = documentKeyName.dataKeyFor(documentKey) + "*";
            operationKeys.get().deleteByPatternAsync(key);
        }
        // Delete history data
        operationGenerator.apply(idGeneratorKeyName.dataKeyFor(documentKey)).deleteAsync();
    }

    /**
     * Deletes a full user session and all associated Redis entries using a Redis batch.
     *
     * <p>This method performs the following operations:</p>
     * <ul>
     *     <li>Removes the session entry from the session index and its data key.</li>
     *     <li>Deletes all document entries linked to the session from the global document index set.</li>
     *     <li>Deletes all document and history keys of the session by key pattern (outside the batch in cluster mode).</li>
     * </ul>
     *
     * @param sessionId The unique identifier of the session to be fully deleted.
     * @return true after batch execution.
     */
    private boolean removeCompleteSessionInBatch(@NotNull SessionId sessionId) {
        // Job is done -> Build batch to reduce network overhead
        RBatch batch = redisson.createBatch();
        removeCompleteSession(sessionId, batch::getSet, batch::getKeys, batch::getBucket);
        batch.execute();
        if (isCluster) {
            // In cluster mode, the pattern deletion is executed outside the batch
            redisson.getKeys().deleteByPatternAsync(documentKeyName.sessionKeyFor(sessionId) + ":*");
            redisson.getKeys().deleteByPatternAsync(idGeneratorKeyName.sessionKeyFor(sessionId) + ":*");
        }
        return true;
    }

    /**
     * Performs the actual session deletion logic for a single session.
     * <p>This method:</p>
     * <ul>
     *     <li>Deletes the session itself from specific Redis data structures</li>
     *     <li>Removes all document references in the index set attached to the session</li>
     *     <li>Deletes the document and history keys of the session (not in cluster mode)</li>
     * </ul>
     *
     * @param sessionId          The unique identifier of the session to be removed.
     * @param operationSet       Parameterized async Redis operation for Set
     * @param operationKeys      Parameterized async Redis operation for Keys
     * @param operationGenerator Parameterized async Redis operation for Bucket
     */
    private void removeCompleteSession(@NotNull SessionId sessionId,
                                       @NotNull Function<String, RSetAsync<DocumentKey>> operationSet,
                                       @NotNull Supplier<RKeysAsync> operationKeys,
                                       @NotNull Function<String, RBucketAsync<Object>> operationGenerator) {
        // Delete session in list of sessions
        operationSet.apply(sessionKeyName.indexKey()).removeAsync(sessionId.getId());
        // Delete session in data area
        operationGenerator.apply(sessionKeyName.dataKeyFor(sessionId)).deleteAsync();
        // Delete all document ids in the document set, that belongs to the session
        RSet<DocumentKey> documentIdsSet = redisson.getSet(documentKeyName.indexKey());
        // Same full scan of the document index as in removeDocument, here selecting the entries of
        // this session.
        Iterator<DocumentKey> it = documentIdsSet.iterator();
        while (it.hasNext()) {
            DocumentKey entry = it.next();
            if (entry.getSessionId().equals(sessionId)) {
                operationSet.apply(documentKeyName.indexKey()).removeAsync(entry);
            }
        }
        // Outside cluster mode the pattern deletions are queued in the batch. In cluster mode
        // removeCompleteSessionInBatch runs them after execute().
        if (!isCluster) {
            // Delete everything associated with the session id
            operationKeys.get().deleteByPatternAsync(documentKeyName.sessionKeyFor(sessionId) + ":*");
            // Delete data on history id generator
            operationKeys.get().deleteByPatternAsync(idGeneratorKeyName.sessionKeyFor(sessionId) + ":*");
        }
    }
}
