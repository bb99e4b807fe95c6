/*
 * Stores login sessions in Redis through Redisson under the namespace given at construction. Each
 * session's data sits in its own JSON bucket, and all session ids sit in one index set. Creating
 * and terminating a session take a per-session distributed lock and then write or remove the index
 * entry and the bucket in one batch. processExpiration scans every indexed session under one
 * shared lock, so only the caller that gets that lock scans. When an event manager is set,
 * terminations and expirations are queued as events instead of being carried out here.
 */
package net.mimefen.session.storage;

import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.mimefen.document.client.RedisClient;
import net.mimefen.document.storage.StorageClient;
import net.mimefen.id.SessionId;
import net.mimefen.provider.StorageProviderCheck;
import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.server.status.HealthStatus;
import net.mimefen.session.IntfSessionData;
import net.mimefen.session.SessionData;
import net.mimefen.session.SessionState;
import net.mimefen.session.events.EventManager;
import net.mimefen.session.events.StorageStreamEvent;
import net.mimefen.session.generator.SessionIdGenerator;
import net.mimefen.session.generator.SnowFlakeSessionIdGenerator;
import net.mimefen.session.keynamespace.SessionKeyNamespace;
import net.mimefen.session.options.ISessionOptions;
import net.mimefen.session.options.LoginOptions;
import net.mimefen.session.table.SessionTable;
import net.mimefen.session.table.SessionTableEntry;
import net.mimefen.system.environment.Environment;
import net.mimefen.system.environment.EnvironmentReader;
import net.mimefen.system.environment.EnvironmentRoot;
import net.mimefen.system.keystore.KeyStorePassword;
import net.mimefen.ws.rest.token.TokenProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.redisson.api.BatchResult;
import org.redisson.api.RBatch;
import org.redisson.api.RBucket;
import org.redisson.api.RFuture;
import org.redisson.api.RLock;
import org.redisson.api.RSet;
import org.redisson.codec.TypedJsonJacksonCodec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

@EnvironmentRoot(prefix = "mimefen.redis.session.storage")
public class RedisSessionStorage implements SessionStorage {
  private static final Logger LOGGER = LoggerFactory.getLogger(RedisSessionStorage.class);

  private final RedisClient redisClient;
  /**
   * Set of session id strings. hasSessionId and getNumberOfSessions consult only this set, never
   * the data buckets, so an id can be counted while its bucket is missing.
   */
  private final RSet<String> sessionIndex;
  private final SessionIdGenerator sessionIdGenerator;
  /**
   * Shared by every bucket read and write, batched ones included, so all session data is stored in
   * one JSON form.
   */
  private final TypedJsonJacksonCodec codec;
  private final SessionKeyNamespace sessionKeyName;
  /**
   * One lock for the whole namespace, used only by processExpiration to keep scans from
   * overlapping.
   */
  private final RLock expirationLock;
  private final RedisSessionReconciliation reconciliation;
  /**
   * Null until setEventManager is called; while it is null, termination and expiration are handled
   * directly against Redis.
   */
  private EventManager eventManager;

  /**
   * Milliseconds to wait for a per-session lock before giving up; defaults to 2000 unless the
   * environment overrides it.
   */
  @Environment(name = "lock.timeout")
  private int lockTimeout = 2000;

  /**
   * Lease of -1 makes Redisson hold the lock until unlock, renewing it with its watchdog, rather
   * than letting it expire after a fixed time.
   */
  @Environment(name = "lock.lease.time")
  private int lockLeaseTime = -1;


  /**
   * The codec must exist before any bucket is opened. The reconciliation task starts here, and the
   * environment scan runs last, so lockTimeout and lockLeaseTime keep their defaults until then.
   */
  public RedisSessionStorage(@NotNull RedisClient redisClient, @NotNull String namespace) {
    this.redisClient = redisClient;
    this.sessionKeyName = new SessionKeyNamespace(namespace);
    this.codec = new TypedJsonJacksonCodec(SessionData.class);
    // Lets Jackson read and write java.time values inside SessionData.
    this.codec.getObjectMapper().registerModule(new JavaTimeModule());
    this.sessionIdGenerator = new SnowFlakeSessionIdGenerator();
    this.sessionIndex = this.redisClient.getClient().getSet(
        sessionKeyName.indexKey());

    this.expirationLock = this.redisClient.getClient().getLock(
        sessionKeyName.expirationLockKey());

    this.reconciliation = new RedisSessionReconciliation(redisClient, namespace);
    this.reconciliation.start();

    EnvironmentReader.forInstance(this)
        .withLogger(LOGGER)
        .scan();
  }

  public void setEventManager(@NotNull EventManager eventManager) {
    this.eventManager = eventManager;
  }

  @NotNull
  private RBucket<SessionData> getSessionBucket(@NotNull SessionId sessionId) {
    return this.redisClient.getClient().getBucket(
        sessionKeyName.dataKeyFor(sessionId),
        codec);
  }

  public boolean hasSessionId(@NotNull SessionId sessionId) throws ResultException {
    try {
      // Checks index membership only, so an id whose bucket was deleted still reports true.
      return this.sessionIndex.contains(sessionId.getId());
    } catch (Exception ex) {
      throw new ResultException(
          Result.build(Error.WEBSERVICE_SESSION_PROVIDER_ERROR, ex)
              .addParameter(this.getProviderName())
              .addParameter("Failed to check session existence for session '{}'",
                  sessionId.getId()),
          Level.DEBUG);
    }
  }

  @Nullable
  public IntfSessionData fetchSessionData(@NotNull SessionId sessionId)
      throws ResultException {
    try {
      // Redisson returns null for a missing key, which is why this method is @Nullable.
      return getSessionBucket(sessionId).get();
    } catch (Exception ex) {
      throw new ResultException(
          Result.build(Error.WEBSERVICE_SESSION_PROVIDER_ERROR, ex)
              .addParameter(this.getProviderName())
              .addParameter("Failed to fetch session data for session '{}': {}",
                  sessionId.getId(), ex.getMessage()),
          Level.DEBUG);
    }
  }

  @NotNull
  public IntfSessionData createSession(@NotNull TokenProvider tokenProvider,
      @NotNull ISessionOptions sessionOptions, @NotNull LoginOptions loginOptions)
      throws ResultException {
    // An id already present in loginOptions takes precedence; otherwise the generator is asked,
    // with this storage passed in.
    SessionId uniqueSessionId = loginOptions.getSessionId().isEmpty()
        ? this.sessionIdGenerator.createId(this) : loginOptions.getSessionId();

    // The generator can yield an empty id, and no key may be built from one.
    if (uniqueSessionId.isEmpty()) {
      throw new ResultException(Result.build(Error.WEBSERVICE_SESSION_UNABLE_TO_CREATE)
          .addParameter("No valid session id could be generated"));
    }

    RLock lock = this.redisClient.getClient().getLock(
        sessionKeyName.lockKeyFor(uniqueSessionId));

    try {
      // Waits up to lockTimeout ms. Both ResultExceptions thrown inside this try are caught by the
      // catch (Exception) below and rewrapped as WEBSERVICE_SESSION_PROVIDER_ERROR.
      if (!lock.tryLock(lockTimeout, lockLeaseTime, TimeUnit.MILLISECONDS)) {
        throw new ResultException(Result.build(Error.WEBSERVICE_SESSION_UNABLE_TO_CREATE)
            .addParameter("Unable to acquire lock for session '{}'",
                uniqueSessionId.getId()));
      }

      try {
        // SessionData is built from loginOptions, so the chosen id must be stored there first.
        loginOptions.setSessionId(uniqueSessionId);
        SessionData sessionData = new SessionData(tokenProvider, loginOptions, sessionOptions);

        // Adding to the index and writing the bucket go out in one batch round trip.
        RBatch batch = this.redisClient.getClient().createBatch();
        batch.getSet(sessionKeyName.indexKey()).addAsync(uniqueSessionId.getId());
        batch.getBucket(sessionKeyName.dataKeyFor(uniqueSessionId), codec).setAsync(sessionData);
        BatchResult<?> batchResult = batch.execute();

        // A failed command surfaces as a Throwable in the response list, not as an exception from
        // execute, so each response is inspected.
        boolean hasErrors = batchResult.getResponses().stream()
            .anyMatch(r -> r instanceof Throwable);
        if (hasErrors) {
          throw new ResultException(Result.build(Error.WEBSERVICE_SESSION_UNABLE_TO_CREATE)
              .addParameter(uniqueSessionId.getId()));
        }

        return sessionData;
      } finally {
        // Guard so unlock does not throw when this thread no longer owns the lock.
        if (lock.isHeldByCurrentThread()) {
          lock.unlock();
        }
      }
    } catch (InterruptedException ex) {
      // Restores the interrupt flag cleared by tryLock so callers can still see the interruption.
      Thread.currentThread().interrupt();
      throw new ResultException(
          Result.build(Error.WEBSERVICE_SESSION_PROVIDER_ERROR, ex)
              .addParameter(this.getProviderName())
              .addParameter(
                  "Unable to acquire lock for session '{}', because thread was interrupted",
                  uniqueSessionId.getId()));
    } catch (Exception ex) {
      throw new ResultException(
          Result.build(Error.WEBSERVICE_SESSION_PROVIDER_ERROR, ex)
              .addParameter(this.getProviderName())
              .addParameter("Failed to create session for session '{}': {}",
                  uniqueSessionId.getId(), ex.getMessage()));
    }
  }

  @NotNull
  public SessionTable fillSessionTable() {
    try {
      SessionTable sessionTable = new SessionTable();
      Set<String> sessionIds = this.sessionIndex.readAll();
      sessionTable.setSessionCount(sessionIds.size());
      if (sessionIds.isEmpty()) {
        return sessionTable;
      }

      List<String> orderedSessionIds = new ArrayList<>(sessionIds);
      RBatch batch = this.redisClient.getClient().createBatch();
      // LinkedHashMap keeps the futures in the same order the ids were queued.
      Map<String, RFuture<SessionData>> futures = new LinkedHashMap<>();

      for (String sessionId : orderedSessionIds) {
        futures.put(
            sessionId,
            batch.<SessionData>getBucket(sessionKeyName.dataKeyFor(SessionId.create(sessionId)), codec)
                .getAsync());
      }

      // The batch completes every future, so getNow below reads finished values. A future that
      // failed throws, and that session maps to null and is dropped.
      batch.execute();

      List<SessionData> sessionDataList = futures.values().stream()
          .map(fu -> {
            try {
              return fu.toCompletableFuture().getNow(null);
            } catch (Exception e) {
              return null;
            }
          })
          .filter(Objects::nonNull)
          .toList();

      long activeCount = 0;
      long expiredCount = 0;
      long unstableCount = 0;
      List<SessionTableEntry> sessionEntries = new ArrayList<>();

      for (SessionData sessionData : sessionDataList) {
        if (sessionData == null) {
          continue;
        }
        // A state other than OK, EXPIRED or UNKNOWN adds to no counter but is still listed.
        SessionState state = sessionData.getState();
        if (state == SessionState.OK) {
          activeCount++;
        } else if (state == SessionState.EXPIRED) {
          expiredCount++;
        } else if (state == SessionState.UNKNOWN) {
          unstableCount++;
        }

        sessionEntries.add(sessionData.buildSessionEntry());
      }

      sessionTable.setActiveSessions(activeCount);
      sessionTable.setExpiredSessions(expiredCount);
      sessionTable.setUnstableSessions(unstableCount);
      sessionTable.setSessionList(sessionEntries);
      return sessionTable;
    } catch (Exception ex) {
      return new SessionTable();
    }
  }

  public boolean terminateSession(@NotNull SessionId sessionId) throws ResultException {
    // With an event manager, only the event is queued and true is returned; no Redis keys are
    // touched here.
    if (this.eventManager != null) {
      this.eventManager.enqueueMessage(StorageStreamEvent.create(sessionId));
      return true;
    }

    RLock lock = this.redisClient.getClient().getLock(
        sessionKeyName.lockKeyFor(sessionId));

    try {
      // As in createSession, this ResultException is rewrapped by the outer catch as a provider
      // error.
      if (!lock.tryLock(lockTimeout, lockLeaseTime, TimeUnit.MILLISECONDS)) {
        throw new ResultException(Result.build(Error.WEBSERVICE_SESSION_GENERAL_ERROR)
            .addParameter("Unable to acquire a remote lock for terminating session '{}'",
                sessionId.getId()));
      }

      try {
        // Removes the index entry and deletes the bucket in one batch; true is returned even if
        // the session did not exist.
        RBatch batch = this.redisClient.getClient().createBatch();
        batch.getSet(sessionKeyName.indexKey()).removeAsync(sessionId.getId());
        batch.getBucket(sessionKeyName.dataKeyFor(sessionId), codec).deleteAsync();
        batch.execute();
        return true;
      } finally {
        if (lock.isHeldByCurrentThread()) {
          lock.unlock();
        }
      }
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new ResultException(
          Result.build(Error.WEBSERVICE_SESSION_PROVIDER_ERROR, ex)
              .addParameter(this.getProviderName())
              .addParameter(
                  "Unable to acquire a remote lock for terminating session '{}', " +
                      "because thread was interrupted",
                  sessionId.getId()));
    } catch (Exception ex) {
      throw new ResultException(
          Result.build(Error.WEBSERVICE_SESSION_PROVIDER_ERROR, ex)
              .addParameter(this.getProviderName())
              .addParameter("Failed to terminate session for session '{}'",
                  sessionId.getId()));
    }
  }

  public int getNumberOfSessions() {
    try {
      // Any failure reports 0, the same as an empty index.
      return this.sessionIndex.size();
    } catch (Exception ex) {
      return 0;
    }
  }

  @NotNull
  public List<IntfSessionData> processExpiration() {
    // Skips Redis entirely when the client reports it is down.
    if (redisClient.isDown()) {
      return new ArrayList<>();
    }

    List<IntfSessionData> expiredSessionIds = new ArrayList<>();

    try {
      // Zero wait: if another caller holds the expiration lock, this call returns an empty list at
      // once.
      if (!this.expirationLock.tryLock(0, lockLeaseTime, TimeUnit.MILLISECONDS)) {
        return expiredSessionIds;
      }

      try {
        Set<String> sessionIds = this.sessionIndex.readAll();
        if (sessionIds.isEmpty()) {
          return expiredSessionIds;
        }

        // Fetches all indexed buckets in one batch; ids without a bucket give null and are
        // ignored.
        RBatch fetchBatch = this.redisClient.getClient().createBatch();
        Map<String, RFuture<SessionData>> futures = new LinkedHashMap<>();

        for (String sessionIdString : sessionIds) {
          SessionId sessionId = SessionId.create(sessionIdString);
          futures.put(
              sessionIdString,
              fetchBatch.<SessionData>getBucket(sessionKeyName.dataKeyFor(sessionId), codec)
                  .getAsync());
        }

        fetchBatch.execute();

        for (Map.Entry<String, RFuture<SessionData>> entry : futures.entrySet()) {
          try {
            SessionData sessionData = entry.getValue().toCompletableFuture().getNow(null);
            if (sessionData != null && sessionData.isExpired()) {
              // The returned list stays empty whenever an event manager is set, because expired
              // sessions go to the queue instead.
              if (this.eventManager != null) {
                this.eventManager.enqueueMessage(
                    StorageStreamEvent.create(sessionData.getSessionId()));
              } else {
                expiredSessionIds.add(sessionData);
              }
            }
          } catch (Exception ex) {
            // One unreadable session is logged and skipped so the rest of the scan continues.
            LOGGER.debug("Failed to check session '{}': {}", entry.getKey(), ex.getMessage());
          }
        }

        return expiredSessionIds;
      } finally {
        if (this.expirationLock.isHeldByCurrentThread()) {
          this.expirationLock.unlock();
        }
      }
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      LOGGER.debug("Expiration processing interrupted during shutdown");
      return expiredSessionIds;
    } catch (Exception ex) {
      // Failures caused by an interruption, as during shutdown, return quietly without a warning.
      if (!(ex.getCause() instanceof InterruptedException)) {
        LOGGER.warn("Failed to process expired sessions: {}", ex.getMessage());
      }
      return expiredSessionIds;
    }
  }

  @NotNull
  public IntfSessionData updateCache(@NotNull IntfSessionData sessionData)
      throws ResultException {
    try {
      // Overwrites only the bucket and leaves the index alone. The cast fails for any
      // IntfSessionData that is not a SessionData, and the catch then wraps that failure.
      getSessionBucket(sessionData.getSessionId()).set((SessionData) sessionData);
      return sessionData;
    } catch (Exception ex) {
      throw new ResultException(
          Result.build(Error.WEBSERVICE_SESSION_PROVIDER_ERROR, ex)
              .addParameter(this.getProviderName())
              .addParameter("Failed to update session cache for session '{}'",
                  sessionData.getSessionId().getId()));
    }
  }

  @NotNull
  public IntfSessionData updatePassword(@NotNull SessionId sessionId,
      @NotNull String keyStoreName, @NotNull KeyStorePassword keyStorePassword)
      throws ResultException {
    // Read, change in memory, then write back through updateCache.
    IntfSessionData sessionData = fetchSessionData(sessionId);
    if (sessionData == null) {
      throw new ResultException(Result.build(Error.WEBSERVICE_SESSION_ID_NOT_VALID)
          .addParameter("Session data is not available", sessionId.getId()));
    }

    Result result = sessionData.updatePassword(keyStoreName, keyStorePassword);
    if (result.isError()) {
      throw new ResultException(result);
    }
    return updateCache(sessionData);
  }

  @NotNull
  public StorageClient<?> getClient() {
    return this.redisClient;
  }

  public void shutdown(boolean isClusterMode) {
    // The reconciliation task is stopped in every mode.
    if (this.reconciliation != null) {
      this.reconciliation.shutdown();
    }

    // In cluster mode, session keys are left in Redis and the id generator is not shut down.
    if (isClusterMode) {
      return;
    }

    if (getClient().isDown()) {
      LOGGER.warn("Session Manager: The session store cannot be shut down properly because the "
          + "client connection has been disconnected.");
      return;
    }

    try {
      // Copies the index before queuing deletes for every bucket and index entry in one batch.
      List<String> sessionIds = new ArrayList<>(this.sessionIndex.readAll());
      if (!sessionIds.isEmpty()) {
        RBatch batch = this.redisClient.getClient().createBatch();
        for (String sessionId : sessionIds) {
          batch.getBucket(sessionKeyName.dataKeyFor(SessionId.create(sessionId)), codec)
              .deleteAsync();
          batch.getSet(sessionKeyName.indexKey()).removeAsync(sessionId);
        }
        BatchResult<?> batchResult = batch.execute();
        boolean hasErrors = batchResult.getResponses().stream()
            .anyMatch(r -> r instanceof Throwable);
        // The index key itself is deleted only when every command succeeded and the set is now
        // empty.
        if (!hasErrors && this.sessionIndex.isEmpty()) {
          this.sessionIndex.delete();
        }
      }
    } catch (Exception ex) {
      LOGGER.error("Failed to shutdown session storage properly: {}", ex.getMessage());
    } finally {
      // Runs on success or failure of the cleanup, but not on the early returns above.
      if (this.sessionIdGenerator != null) {
        this.sessionIdGenerator.shutdown();
      }
    }
  }

  @NotNull
  public String getProviderName() {
    return "REDIS";
  }

  public RedisSessionReconciliation.ReconciliationStats getReconciliationStats() {
    // Null only when no reconciliation exists.
    return this.reconciliation != null ? this.reconciliation.getStats() : null;
  }

  public boolean isEventManagerSupported() {
    return true;
  }

  @NotNull
  public HealthStatus probe(@NotNull StorageProviderCheck storageProviderCheck) {
    // Ignores the check argument and reports the client's own health state.
    return redisClient.getHealthState();
  }

}
