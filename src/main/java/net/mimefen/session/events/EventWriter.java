package net.mimefen.session.events;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.mimefen.system.environment.Environment;
import net.mimefen.system.environment.EnvironmentReader;
import net.mimefen.system.environment.EnvironmentRoot;
import net.mimefen.utils.threads.ExecutorShutdownHelper;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.jetbrains.annotations.NotNull;
import org.redisson.api.RStream;
import org.redisson.api.stream.StreamAddArgs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EnvironmentRoot(prefix = "mimefen.cluster.events.writer")
class EventWriter {

  private static final Logger LOGGER = LoggerFactory.getLogger(EventWriter.class);

  private static final String NAME = "Event writer";

  private final RStream<String, StorageStreamEvent> stream;

  private final ThreadPoolExecutor threadPoolExecutor;

  /**
   * Volatile because worker threads read it while shutdown writes it.
   */
  private volatile boolean running = true;

  private final DeadLetterQueue deadLetterQueue;

  @Environment(name = "pool.size")
  @SuppressWarnings("FieldCanBeLocal")
  private int poolSize = 5;
  @Environment(name = "retries")
  @SuppressWarnings("FieldCanBeLocal")
  private int maxRetries = 2;
  @Environment(name = "delay")
  @SuppressWarnings("FieldCanBeLocal")
  private long baseDelay = 5000L;

  EventWriter(@NotNull RStream<String, StorageStreamEvent> stream, @NotNull DeadLetterQueue deadLetterQueue) {
    this.stream = stream;
    this.deadLetterQueue = deadLetterQueue;
    // Must run before the executor is built, since poolSize is injected here from the
    // "mimefen.cluster.events.writer" environment prefix.
    EnvironmentReader.forInstance(this)
            .withLogger(LOGGER)
            .scan();
    BasicThreadFactory basicThreadFactory = BasicThreadFactory.builder().namingPattern("Event Stream Writer").build();
    // Core and maximum size are equal, so the pool stays at poolSize threads. The unbounded queue
    // makes tasks wait instead of adding threads.
    this.threadPoolExecutor = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), basicThreadFactory, new ThreadPoolExecutor.CallerRunsPolicy());
  }


  /**
   * Enqueues a message for asynchronous processing by the thread pool.
   *
   * @param message The message to be enqueued.
   * @throws RejectedExecutionException If the producer is no longer accepting new messages.
   */
  void enqueueMessage(@NotNull StorageStreamEvent message) throws RejectedExecutionException {
    // Checked before submitting so callers see a rejection once shutdown has begun.
    if (!running) {
      throw new RejectedExecutionException(NAME + ": Stream Producer is shutting down");
    }

    threadPoolExecutor.submit(() -> tryAddWithRetry(message));
  }

  /**
   * Attempts to add a message to the stream with automatic retry and linearly growing delay.
   * Implements a resilient message delivery mechanism that handles transient Redis failures
   * by retrying the operation up to a configurable maximum number of times.
   *
   * @param storageStreamEvent The message to be added to the stream.
   */
  private void tryAddWithRetry(@NotNull StorageStreamEvent storageStreamEvent) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("{}: Enqueued message {} - ({} active; {} queued; {} completed)", NAME, threadPoolExecutor.getTaskCount(), threadPoolExecutor.getActiveCount(), threadPoolExecutor.getQueue().size(), threadPoolExecutor.getCompletedTaskCount());
    }

    // One initial write plus up to maxRetries retries. With the defaults (2, 5000 ms) that is
    // three writes, waiting 5000 ms and then 10000 ms, and the dead letter message reports 3
    // deliveries.
    int attempt = 0;

    // Not bound to running, so messages still queued at shutdown are written or dead-lettered.
    while (!Thread.currentThread().isInterrupted()) {
      try {
        // join blocks this worker until Redis answers, and a failed write surfaces as an exception
        // that takes the retry path.
        stream.addAsync(StreamAddArgs.entry(EventConsumer.EVENT_KEY, storageStreamEvent)).toCompletableFuture().join();
        return;
      } catch (Exception ex) {
        attempt++;
        if (attempt > maxRetries) {
          LOGGER.error("{}: Failed to enqueue message after {} attempts", NAME, maxRetries, ex);
          deadLetterQueue.publish(
                  DeadLetterMessage.create(DeadLetterQueue.Origin.EVENT_WRITER)
                          .storageStreamEvent(storageStreamEvent)
                          .deliveries(attempt)
                          .reason("Maximum number of retries reached")
                          .cause(ex)
          );
          return;
        }
        try {
          // No sleep once shutdown has started; the remaining attempts follow at once.
          if (running) {
            long delay = baseDelay * attempt;
            LOGGER.warn("{}: Failed to enqueue the message on the {} attempt; retry will be delayed by {} ms", NAME, attempt, delay);
            TimeUnit.MILLISECONDS.sleep(delay);
          }
        } catch (InterruptedException ie) {
          // Keep the interrupt flag so the executor sees it. The message is not retried.
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }

  /**
   * Shuts down the thread pool executor gracefully.
   *
   * @param timeoutMillis Shutdown timeout in milliseconds.
   */
  public void shutdown(long timeoutMillis) {
    LOGGER.info("{}: Shutdown initiated", NAME);
    // Cleared first so enqueueMessage rejects new messages and retry loops stop waiting.
    this.running = false;
    // Closed after the workers end, since their last attempts may still dead-letter a message.
    ExecutorShutdownHelper.shutdown(threadPoolExecutor, NAME, timeoutMillis, TimeUnit.MILLISECONDS, false);
    if (deadLetterQueue != null) {
      IOUtils.closeQuietly(deadLetterQueue);
    }
  }
}
