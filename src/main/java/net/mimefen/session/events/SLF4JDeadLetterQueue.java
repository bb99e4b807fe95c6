/*
 * Sends dead-lettered messages through a Log4j2 rolling file appender that is registered at
 * runtime, one JSON line per message. The constructor picks a writable directory and registers an
 * appender plus a non-additive logger config under a shared name. It then gets an SLF4J logger by
 * that same name, so publish's info calls land only in that appender. The initialized flag records
 * whether registration worked; when it did not, publish logs the event to this class's logger
 * instead. close detaches and stops the appender, so a later instance with the same names can
 * register again.
 */
package net.mimefen.session.events;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.time.Instant;
import java.util.Map;

import net.mimefen.directories.Directories;
import net.mimefen.directories.DirectoryName;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SLF4JDeadLetterQueue implements DeadLetterQueue {

  private static final Logger LOGGER = LoggerFactory.getLogger(SLF4JDeadLetterQueue.class);

  private static final String LOGGER_NAME_PREFIX = "DLQ_EVENTS";
  private static final String APPENDER_NAME_PREFIX = "DLQ_FILE_APPENDER";
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final String loggerName;
  private final String appenderName;
  private final Logger dlqLogger;
  private final File dlqFile;
  private final boolean initialized;

  public SLF4JDeadLetterQueue(@NotNull Directories directories) {
    this(directories, false);
  }

  public SLF4JDeadLetterQueue(@NotNull Directories directories, boolean uniqueNames) {
    if (uniqueNames) {
      // Unique names let several instances coexist in the one shared Log4j2 configuration without
      // replacing each other's appender or logger config. An example name is "DLQ_EVENTS_"
      // followed by the current millis, an underscore and the identity hash.
      String uniqueSuffix = "_" + System.currentTimeMillis() + "_" + System.identityHashCode(this);
      this.loggerName = LOGGER_NAME_PREFIX + uniqueSuffix;
      this.appenderName = APPENDER_NAME_PREFIX + uniqueSuffix;
    } else {
      this.loggerName = LOGGER_NAME_PREFIX;
      this.appenderName = APPENDER_NAME_PREFIX;
    }

    File targetDirectory = selectWritableDirectory(directories);
    // Holds the rollover pattern with its literal %d placeholder, not the active file. The
    // appender writes the current day to "dlq-events.ndjson".
    this.dlqFile = new File(targetDirectory, "dlq-events-%d{yyyy-MM-dd}.ndjson");

    // Register the DLQ appender programmatically
    // When registration fails, publish only logs the event to this class's logger.
    this.initialized = registerDLQAppender(targetDirectory);

    // Get the logger with the registered appender
    this.dlqLogger = LoggerFactory.getLogger(loggerName);

    if (initialized) {
      LOGGER.info("Using the dead letter queue logger in the folder '{}'", targetDirectory.getAbsolutePath());
    } else {
      LOGGER.error("Failed to initialize dead letter queue appender");
    }
  }

  /**
   * Selects the appropriate directory for DLQ files based on write permissions.
   * Priority: LOGS directory, fallback to TEMP directory if not writable.
   *
   * @param directories the directory manager
   * @return the selected writable directory
   */
  private File selectWritableDirectory(@NotNull Directories directories) {
    File preferredDirectory = directories.getDirectoryFile(DirectoryName.LOGS);

    // Only the LOGS directory is checked for write access. TEMP is returned without any check.
    if (preferredDirectory.canWrite()) {
      return preferredDirectory;
    }

    File tempDir = directories.getDirectoryFile(DirectoryName.TEMP);
    LOGGER.warn("Preferred DLQ directory '{}' is not writable, using fallback: '{}'",
            preferredDirectory.getAbsolutePath(), tempDir.getAbsolutePath());

    return tempDir;
  }

  /**
   * Programmatically registers the DLQ appender to the Log4j2 configuration.
   *
   * @param targetDirectory the directory where DLQ files will be written
   * @return true if appender was successfully registered
   */
  private boolean registerDLQAppender(@NotNull File targetDirectory) {
    try {
      // The cast needs Log4j2 core to be the logging backend. If it is not, the ClassCastException
      // is caught below and registration reports false.
      LoggerContext context = (LoggerContext) LogManager.getContext(false);
      Configuration config = context.getConfiguration();

      // The yyyy-MM-dd date in this pattern names each rolled file after the day it covers.
      String filePattern = new File(targetDirectory, "dlq-events-%d{yyyy-MM-dd}.ndjson").getAbsolutePath();
      // "%m%n" writes only the message and a newline, so every file line is exactly one JSON
      // document.
      PatternLayout layout = PatternLayout.newBuilder()
              .withConfiguration(config)
              .withPattern("%m%n")
              .build();

      // Log4j2 takes the interval unit from the smallest date unit in the file pattern, here days.
      // So an interval of 1 rolls daily, and modulate aligns the rollover to the day boundary.
      TimeBasedTriggeringPolicy timePolicy = TimeBasedTriggeringPolicy.newBuilder()
              .withInterval(1)
              .withModulate(true)
              .build();

      CompositeTriggeringPolicy policy = CompositeTriggeringPolicy.createPolicy(new TriggeringPolicy[]{timePolicy});
      DefaultRolloverStrategy strategy = DefaultRolloverStrategy.newBuilder()
              .withMax("30")
              .withConfig(config)
              .build();

      RollingFileAppender appender = RollingFileAppender.newBuilder()
              .setName(appenderName)
              .withFileName(new File(targetDirectory, "dlq-events.ndjson").getAbsolutePath())
              .withFilePattern(filePattern)
              .setLayout(layout)
              .withPolicy(policy)
              .withStrategy(strategy)
              .setConfiguration(config)
              .build();

      // The appender is started before it is added, so it can accept events as soon as the logger
      // is wired to it.
      appender.start();
      config.addAppender(appender);

      // When no config exists for this exact name, getLoggerConfig returns the nearest ancestor,
      // usually the root. Comparing names detects this case, so the appender goes on a new config
      // instead of on the root.
      LoggerConfig loggerConfig = config.getLoggerConfig(loggerName);
      boolean isNewLogger = !loggerConfig.getName().equals(loggerName);

      if (isNewLogger) {
        // Additivity false means DLQ lines are not also passed to parent appenders such as the
        // console or the main log.
        loggerConfig = new LoggerConfig(loggerName, Level.INFO, false);
        config.addLogger(loggerName, loggerConfig);
      }

      loggerConfig.addAppender(appender, Level.INFO, null);
      // Repeated for an existing config, whose additivity may have been true.
      loggerConfig.setAdditive(false);

      // Loggers that already exist, including the one fetched in the constructor, only see the new
      // appender after this refresh.
      context.updateLoggers();

      return true;
    } catch (Exception e) {
      LOGGER.error("Failed to register DLQ appender", e);
      return false;
    }
  }

  @Override
  public void publish(@NotNull DeadLetterMessage message) {
    // Registration failed, so the event is only written to this class's logger and no DLQ file is
    // produced.
    if (!initialized) {
      LOGGER.error("Cannot publish to DLQ: Appender not initialized. Event: {}",
              message.getStorageStreamEvent().toMap());
      return;
    }

    try {
      Map<String, Object> dlqEntry = Map.of(
              "origin", message.getOrigin(),
              "timestamp", Instant.now().toString(),
              "eventId", message.getId() == null ? "" : message.getId().toString(),
              "eventData", message.getStorageStreamEvent().toMap(),
              "deliveries", message.getDeliveries(),
              "reason", message.getReason(),
              "exception", message.getCause() == null ? "" : message.getCause().toString()
      );

      // A serialization failure is logged with the event data and the message is dropped.
      String jsonLine = MAPPER.writeValueAsString(dlqEntry);
      dlqLogger.info(jsonLine);
    } catch (JsonProcessingException e) {
      LOGGER.error("Failed to serialize DLQ entry to JSON. Event: {}",
              message.getStorageStreamEvent().toMap(), e);
    }
  }

  public File getDlqFile() {
    return dlqFile;
  }

  public boolean isInitialized() {
    return initialized;
  }

  /**
   * Closes and removes the DLQ appender from the Log4j2 configuration.
   * Should be called when the DLQ is no longer needed.
   */
  @Override
  public void close() {
    try {
      LoggerContext context = (LoggerContext) LogManager.getContext(false);
      Configuration config = context.getConfiguration();

      LoggerConfig loggerConfig = config.getLoggerConfig(loggerName);
      // The same ancestor check as in registration. The appender is removed only from this
      // instance's own logger config, never from the root.
      if (loggerConfig.getName().equals(loggerName)) {
        loggerConfig.removeAppender(appenderName);
      }

      Appender appender = config.getAppender(appenderName);
      if (appender != null) {
        appender.stop();
        // Dropping the stopped appender from the configuration frees its name for later
        // registrations.
        config.getAppenders().remove(appenderName);
      }

      context.updateLoggers();
    } catch (Exception e) {
      LOGGER.error("Failed to close DLQ appender", e);
    }
  }
}
