/*
 * Connects this instance to a Redis stream of StorageStreamEvents named by the namespace. Outgoing
 * events go through an EventWriter, while a fixed pool runs the configured number of
 * EventConsumers reading as one consumer group. An optional single-thread scheduler periodically
 * calls EventTruncation.safeTruncation on the stream. The writer and every consumer share one
 * SLF4JDeadLetterQueue. Configuration is read in the constructor before any component is built,
 * and shutdown stops the writer, then truncation, then the consumers.
 */
package net.mimefen.session.events;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.mimefen.directories.Directories;
import net.mimefen.document.storage.FileStorage;
import net.mimefen.document.storage.InMemoryStorageClient;
import net.mimefen.session.keynamespace.EventsKeyNamespace;
import net.mimefen.system.environment.Environment;
import net.mimefen.system.environment.EnvironmentReader;
import net.mimefen.system.environment.EnvironmentRoot;
import net.mimefen.utils.threads.ExecutorShutdownHelper;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.jetbrains.annotations.NotNull;
import org.redisson.api.RStream;
import org.redisson.api.RedissonClient;
import org.redisson.codec.TypedJsonJacksonCodec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event manager implementation based on a Redis stream. Each application instance can distribute its events using the
 * Redis stream and listen for events from other application instances.
 */
@EnvironmentRoot(prefix = "mimefen.cluster.events")
public class DefaultEventManager extends AbstractEventManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultEventManager.class);
	private static final String NAME = "Event manager";
	private final EventWriter eventWriter;
	private final String consumerGroup;
	private final ExecutorService eventConsumerService;
	private final EventConsumer[] consumers;
	private final RStream<String, StorageStreamEvent> stream;
	private ScheduledExecutorService eventTruncationService;

	@Environment(name = "truncation.enabled")
	private boolean useTruncation = true;

	@Environment(name = "truncation.interval")
	private int truncationInterval = 30000;

	@Environment(name = "shutdown.timeout")
	private int shutdownTimeout = 20000;

	@Environment(name = "truncation.lock.timeout")
	private int truncationLockTimeout = 2000;

	@Environment(name = "truncation.lock.lease.time")
	private int truncationLockLeaseTime = -1;

	@Environment(name = "consumer.count")
	private int numConsumers = 1;

	@Environment(name = "consumer.group")
	private String consumerGroupName = "storage-events";

	@SuppressWarnings("AssignmentToMethodParameter")
	public DefaultEventManager(@NotNull InMemoryStorageClient<?, ?> cacheServerClient,
	                           @NotNull FileStorage fileStorage,
	                           @NotNull final String namespace,
	                           @NotNull final String clusterName,
	                           @NotNull final String nodeName,
	                           @NotNull final Directories directories) {
		super(cacheServerClient);

		// Requires the storage client to wrap a RedissonClient; any other client fails here with a
		// ClassCastException.
		RedissonClient redissonClient = (RedissonClient) inMemoryStorageClient.getClient();
		final var codec = new TypedJsonJacksonCodec(String.class, StorageStreamEvent.class);
		this.stream = redissonClient.getStream(EventsKeyNamespace.create(namespace), codec);

		// Must run before the group name, truncation flag, interval and consumer count are read
		// below, so configured values replace the field defaults.
		EnvironmentReader.forInstance(this).withLogger(LOGGER).scan();

		// E.g. the default name with cluster "c1" gives "storage-events [c1]"; an empty cluster
		// name leaves just "storage-events".
		this.consumerGroup = this.consumerGroupName + (!clusterName.isEmpty() ? " [" + clusterName + "]" : "");

		final var dlq = new SLF4JDeadLetterQueue(directories);

		LOGGER.info("Starting event stream writer for namespace '{}'", namespace);

		this.eventWriter = new EventWriter(stream, dlq);

		// When disabled, eventTruncationService stays null and that null is what shutdown hands to
		// ExecutorShutdownHelper.
		if (useTruncation) {
			LOGGER.info("Starting event stream truncation for namespace '{}' " +
					            "(executed every {} ms)", namespace, truncationInterval);
			final BasicThreadFactory basicThreadFactory = BasicThreadFactory.builder()
					.namingPattern("Event Stream Truncation").build();
			this.eventTruncationService = Executors.newSingleThreadScheduledExecutor(basicThreadFactory);

			// First run after one interval, then every interval; with the default 30000 that is
			// every 30 seconds, and the single thread means runs never overlap.
			this.eventTruncationService.scheduleAtFixedRate(() -> EventTruncation.safeTruncation(
					redissonClient,
					namespace,
					stream,
					consumerGroup,
					truncationLockTimeout,
					truncationLockLeaseTime
			), truncationInterval, truncationInterval, TimeUnit.MILLISECONDS);
		}

		LOGGER.info("Starting event monitoring for namespace '{}', with {} event consumers",
		            namespace, numConsumers);

		this.consumers = new EventConsumer[numConsumers];
		final BasicThreadFactory basicThreadFactory = BasicThreadFactory.builder()
				.namingPattern("Event Stream Consumer-%d").build();
		// One thread per consumer, so every submitted consumer runs at once; a count of zero or
		// less makes newFixedThreadPool throw IllegalArgumentException.
		this.eventConsumerService = Executors.newFixedThreadPool(numConsumers, basicThreadFactory);

		for (int i = 0; i < numConsumers; i++) {
			// E.g. two consumers on node "n1" are named "Event consumer-1 [n1]" and "Event
			// consumer-2 [n1]"; a single consumer with no node name is just "Event consumer".
			String consumerName = "Event consumer" + (numConsumers > 1 ? "-" + (i + 1) : "") +
					(nodeName.isEmpty() ? "" : " [" + nodeName + "]");
			this.consumers[i] = new EventConsumer(
					stream,
					dlq,
					inMemoryStorageClient,
					fileStorage,
					namespace,
					consumerGroup,
					consumerName
			);
			this.eventConsumerService.submit(consumers[i]);
		}
	}

	/**
	 * Hands the event to the writer, which may reject it with RejectedExecutionException.
	 */
	public void enqueueMessage(@NotNull StorageStreamEvent message) throws RejectedExecutionException {
		eventWriter.enqueueMessage(message);
	}

	public void shutdown() {
		LOGGER.info("{}: Shutdown initiated", NAME);

		LOGGER.info("{}: Shutting down event writer", NAME);
		this.eventWriter.shutdown(shutdownTimeout);

		LOGGER.info("{}: Shutting down event truncation", NAME);
		ExecutorShutdownHelper.shutdown(
				this.eventTruncationService,
				"Event truncation",
				shutdownTimeout,
				TimeUnit.MILLISECONDS,
				true);

		LOGGER.info("{}: Shutting down event consumers", NAME);
		for (final EventConsumer consumer : this.consumers) {
			// Each consumer is told to stop before its pool is shut down and given shutdownTimeout
			// milliseconds.
			consumer.shutdown();
		}

		ExecutorShutdownHelper.shutdown(
				this.eventConsumerService,
				"Event Consumer",
				shutdownTimeout,
				TimeUnit.MILLISECONDS,
				true);
		LOGGER.info("{}: Shutdown finished", NAME);
	}

}
