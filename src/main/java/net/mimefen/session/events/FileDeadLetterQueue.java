/*
 * Appends each dead-lettered message as one JSON object per line to "dlq-events.ndjson" in the
 * given logs directory. The file is opened once, in append mode, in the constructor. publish
 * builds a map of origin, timestamp, event id, event data, deliveries, reason and cause text,
 * serializes it with Jackson, then writes it with a newline and flushes. Writes happen under a
 * shared lock, which close also takes, so lines from concurrent publishers never interleave. If
 * opening the file fails, every publish only logs an error.
 */
package net.mimefen.session.events;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Instant;
import java.util.Map;

import net.mimefen.directories.DirectoryEntry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileDeadLetterQueue implements DeadLetterQueue {

  private static final Logger LOGGER = LoggerFactory.getLogger(FileDeadLetterQueue.class);
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Null when the file could not be opened. publish checks this before taking the lock.
   */
  @Nullable
  private FileWriter writer;
  private final Object lock = new Object(); // Synchronization lock
  private final File dlqFile;

  public FileDeadLetterQueue(@NotNull DirectoryEntry directoryEntryLogs) {
    this.dlqFile = new File(directoryEntryLogs.getFile(), "dlq-events.ndjson");
    LOGGER.info("Using dead letter queue file '{}'", dlqFile.getAbsolutePath());
    try {
      // Append mode keeps entries written by earlier runs instead of truncating the file.
      this.writer = new FileWriter(dlqFile, true);
    } catch (IOException e) {
      this.writer = null;
    }
  }

  @TestOnly
  public File getDlqFile() {
    return dlqFile;
  }

  @Override
  public void publish(@NotNull DeadLetterMessage message) {
    if (writer == null) {
      LOGGER.error("Failed to write message to the dead letter queue (DLQ): Dead letter queue writer is not available");
      return;
    }
    synchronized (lock) {
      try {
        LOGGER.warn("Writing message to the dead letter queue: {}", message.getStorageStreamEvent().toMap());
        // Transform DeadLetterMessage to a serializable dictionary
        Map<String, Object> dlqEntry = Map.of(
                "origin", message.getOrigin(),
                "timestamp", Instant.now().toString(),
                "eventId", message.getId() == null ? "" : message.getId().toString(),
                "eventData", message.getStorageStreamEvent().toMap(),
                "deliveries", message.getDeliveries(),
                "reason", message.getReason(),
                "exception", message.getCause() == null ? "" : message.getCause().toString()
        );
        writer.write(MAPPER.writeValueAsString(dlqEntry));
        writer.write("\n");
        // Flushing each line means an entry already reaches the file even if close is never
        // called.
        writer.flush(); // Ensure message is written to FS immediately
      } catch (IOException ex) {
        LOGGER.error("Failed to write message to the dead letter queue (DLQ)", ex);
      }
    }
  }

  @Override
  public void close() throws IOException {
    // Taking the lock makes close wait for any write that is in progress. Writes attempted after
    // close fail with an IOException, which publish logs.
    synchronized (lock) {
      if (writer != null) {
        writer.close();
      }
    }
  }
}
