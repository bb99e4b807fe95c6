/*
 * Keeps per-document revision counters in Redis hashes. generateId gets a base id from the RedisId
 * picked by IdType, then takes a Redisson lock for that key and seeds the hash with active and
 * maximum entries from the session's RedisHistoryState. generateRevision increments the maximum
 * atomically and makes the result active; the other accessors read or overwrite single entries
 * through getValue and setValue. Failures mostly surface as ResultExceptions carrying
 * WEBSERVICE_INVALID_DOCUMENT_ID, while shutdown ignores Redis errors.
 */
package net.mimefen.document.generator;

import static net.mimefen.result.Error.WEBSERVICE_INVALID_DOCUMENT_ID;

import java.util.concurrent.TimeUnit;

import net.mimefen.document.DocumentKey;
import net.mimefen.id.SessionId;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.session.keynamespace.DocumentHistoryKeyNamespace;
import net.mimefen.system.environment.Environment;
import net.mimefen.system.environment.EnvironmentReader;
import net.mimefen.system.environment.EnvironmentRoot;
import net.mimefen.ws.rest.document.id.DocumentId;
import net.mimefen.ws.rest.document.id.HistoryId;
import net.mimefen.ws.rest.document.id.RefDocumentId;

import org.jetbrains.annotations.NotNull;
import org.redisson.api.RKeys;
import org.redisson.api.RLock;
import org.redisson.api.RMap;
import org.redisson.api.RedissonClient;
import org.redisson.client.RedisException;
import org.redisson.client.codec.IntegerCodec;
import org.redisson.client.codec.StringCodec;
import org.redisson.codec.CompositeCodec;
import org.slf4j.event.Level;

/**
 * Implementation of document id generator using redis.
 */
@EnvironmentRoot(prefix = "mimefen.redis.id.generator")
public class RedisIdGenerator extends AbstractIdGenerator {

	/**
	 * Milliseconds generateId waits for the per-document lock before giving up with a
	 * ResultException; the environment scan in the constructor can override this default.
	 */
	@Environment(name = "lock.timeout")
	private int lockTimeout = 2000;

	/**
	 * Lease passed to tryLock in milliseconds; with -1, Redisson holds the lock until it is
	 * unlocked.
	 */
	@Environment(name = "lock.lease.time")
	private int lockLeaseTime = -1;

	private final RedisId redisId;
	/**
	 * Builds every Redis key name used here: per-document data hashes, lock keys, per-session
	 * prefixes and the base prefix.
	 */
	private final DocumentHistoryKeyNamespace idGeneratorKeyName;
	private final RedissonClient redissonClient;
	private final CompositeCodec codec;

	/**
	 * @param idType         type of id used in this instance
	 * @param redissonClient client used for in-cluster connection
	 * @param keyPrefix      prefix for elements in the key store, identification purpose only
	 */
	public RedisIdGenerator(@NotNull IdType idType,
	                        @NotNull RedissonClient redissonClient,
	                        @NotNull String keyPrefix) {
		super();
		this.redissonClient = redissonClient;
		this.idGeneratorKeyName = new DocumentHistoryKeyNamespace(keyPrefix);
		// Only IdType.SNOWFLAKE selects the snowflake generator; any other type uses the UUID
		// generator, which also receives the client and prefix.
		this.redisId = idType.equals(IdType.SNOWFLAKE) ?
				new SnowFlakeRedisId() :
				new UUIDRedisId(redissonClient, keyPrefix);
		this.codec = new CompositeCodec(StringCodec.INSTANCE, IntegerCodec.INSTANCE);
		// Runs after the field initialisers, so configured lock settings replace the defaults of
		// 2000 and -1.
		EnvironmentReader.forInstance(this).scan();
	}

	@NotNull
	private RMap<String, Integer> fetchSessionBucket(@NotNull DocumentKey documentKey) {
		// The key is rebuilt from the session id and only getId() of the document id, so keys
		// differing elsewhere in the document id reach the same hash.
		return redissonClient.getMap(idGeneratorKeyName.dataKeyFor(DocumentKey.create(documentKey.getSessionId(),
		                                                                           RefDocumentId.create(documentKey
		                                                                                                        .getDocumentId()
		                                                                                                        .getId()))),
		                          codec);
	}

	private int setValue(@NotNull DocumentKey documentKey,
	                     @NotNull String key,
	                     @NotNull Integer value) throws ResultException {
		try {
			DocumentKey idKey =
					DocumentKey.create(documentKey.getSessionId(),
					                   RefDocumentId.create(documentKey.getDocumentId().getId()));

			// A negative value requests an increment: addAndGet adds 1 inside Redis and returns
			// the new total, e.g. 3 becomes 4. Zero or more is written as given.
			if (value < 0) {
				Integer result = fetchSessionBucket(idKey).addAndGet(key, 1);
				return result == null ? 0 : result;
			} else {
				fetchSessionBucket(idKey).put(key, value);
				return value;
			}
		} catch (Exception e) {
			throw new ResultException(Result
					                          .build(WEBSERVICE_INVALID_DOCUMENT_ID, e)
					                          .addParameter("Failed to write the document ID generator for " +
							                                        "document '{}'",
					                                        documentKey.toString()),
			                          Level.DEBUG);
		}
	}

	private int getValue(@NotNull DocumentKey documentKey, @NotNull String key) throws ResultException {
		try {
			Object storedValue = fetchSessionBucket(documentKey).get(key);

			// A missing field or a non-numeric value yields null; the ResultException thrown for
			// it is caught below and replaced by the read-failure result naming the key.
			Integer value = storedValue instanceof Number ? ((Number) storedValue).intValue() : null;
			if (value == null) {
				throw new ResultException(Result.build(WEBSERVICE_INVALID_DOCUMENT_ID));
			}
			return value;

		} catch (Exception e) {
			throw new ResultException(Result
					                          .build(WEBSERVICE_INVALID_DOCUMENT_ID, e)
					                          .addParameter("Failed to read the document ID generator for " +
							                                        "document '{}'",
					                                        documentKey.toString()),
			                          Level.DEBUG);
		}
	}

	@Override
	public void shutdown() {
		try {
			RKeys keys = redissonClient.getKeys();
			// Removes all keys below this generator's base prefix, for every session;
			// RedisExceptions from this or from redisId.shutdown are ignored so shutdown returns
			// normally.
			keys.deleteByPattern(idGeneratorKeyName.basePrefix() + ":*");
			redisId.shutdown();
		} catch (RedisException ignored) {
		}
	}

	@Override
	@NotNull
	public String generateId(@NotNull SessionId sessionId) throws ResultException {
		String baseId = redisId.generateId(sessionId);
		DocumentKey key = DocumentKey.create(sessionId, RefDocumentId.create(baseId));

		try {
			RLock lock = redissonClient.getLock(idGeneratorKeyName.lockKeyFor(key));

			// A false result means the lock was not obtained within lockTimeout. The resulting
			// ResultException passes the ResultException catch below unchanged.
			if (!lock.tryLock(lockTimeout, lockLeaseTime, TimeUnit.MILLISECONDS)) {
				throw new ResultException(Result
						                          .build(WEBSERVICE_INVALID_DOCUMENT_ID)
						                          .addParameter("Unable to acquire lock for document id generator " +
								                                        "for session '{}' within {} ms",
						                                        sessionId.getId(),
						                                        lockTimeout));
			}

			try {
				RedisHistoryState historyState = new RedisHistoryState(sessionId);
				RMap<String, Integer> bucket = fetchSessionBucket(key);

				// fastPutIfAbsent leaves existing entries untouched, so an existing hash keeps its
				// active and maximum revisions instead of being reset.
				bucket.fastPutIfAbsent(DocumentHistoryKeyNamespace.KEY_ACTIVE, historyState.getActive().getId());
				bucket.fastPutIfAbsent(DocumentHistoryKeyNamespace.KEY_MAXIMUM, historyState.getMaximum());
				return baseId;
			} catch (RedisException e) {
				throw new ResultException(Result
						                          .build(WEBSERVICE_INVALID_DOCUMENT_ID, e)
						                          .addParameter("Failed to create the document ID generator for " +
								                                        "document '{}'",
						                                        key.toString()),
				                          Level.DEBUG);
			} finally {
				// Unlocking only when this thread holds the lock avoids Redisson's
				// IllegalMonitorStateException.
				if (lock.isHeldByCurrentThread()) {
					lock.unlock();
				}
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag cleared by the interrupted tryLock so callers can still
			// see it.
			Thread.currentThread().interrupt();
			throw new ResultException(Result
					                          .build(WEBSERVICE_INVALID_DOCUMENT_ID, e)
					                          .addParameter("Unable to acquire lock for document ID generator " +
							                                        "for document '" +
							                                        "{}', because thread was interrupted",
					                                        key.toString()),
			                          Level.DEBUG);
		} catch (ResultException e) {
			// Keeps ResultExceptions from the lock timeout and the seeding step as they are
			// instead of wrapping them in the generic write failure below.
			throw e;
		} catch (Exception e) {
			throw new ResultException(Result
					                          .build(WEBSERVICE_INVALID_DOCUMENT_ID, e)
					                          .addParameter("Failed to write the document ID generator for document " +
							                                        "'{}'",
					                                        key.toString()),
			                          Level.DEBUG);
		}
	}

	@SuppressWarnings("AssignmentToMethodParameter")
	@Override
	public DocumentId generateRevision(@NotNull DocumentKey documentKey) throws ResultException {
		// The read throws when the hash has no numeric maximum, so a document without generator
		// entries fails before anything is written; its value is then replaced by the increment.
		Integer maxValue = getValue(documentKey, DocumentHistoryKeyNamespace.KEY_MAXIMUM);
		// Atomic increment through setValue's negative branch; e.g. a stored maximum of 3 yields
		// 4, and concurrent callers each get a distinct number.
		maxValue = setValue(documentKey, DocumentHistoryKeyNamespace.KEY_MAXIMUM, -1);
		setValue(documentKey, DocumentHistoryKeyNamespace.KEY_ACTIVE, maxValue);

		return RefDocumentId.create(documentKey.getDocumentId().getId(), maxValue);
	}

	@Override
	public void removeId(@NotNull DocumentKey documentKey) throws ResultException {
		try {
			fetchSessionBucket(documentKey).delete();
		} catch (Exception e) {
			throw new ResultException(Result
					                          .build(WEBSERVICE_INVALID_DOCUMENT_ID, e)
					                          .addParameter("Failed to remove the document ID generator for document " +
							                                        "'{}'",
					                                        documentKey.toString()),
			                          Level.DEBUG);
		}
	}

	@Override
	public void removeId(@NotNull SessionId sessionId) throws ResultException {
		try {
			RKeys keys = redissonClient.getKeys();
			// Glob pattern removing every generator key under the session's prefix, covering all
			// documents of that session.
			String keyName = idGeneratorKeyName.sessionKeyFor(sessionId) + ":*";
			keys.deleteByPattern(keyName);
		} catch (Exception e) {
			throw new ResultException(Result
					                          .build(WEBSERVICE_INVALID_DOCUMENT_ID, e)
					                          .addParameter("Failed to remove all the document ID generators for " +
							                                        "session '{}'",
					                                        sessionId.getId()),
			                          Level.DEBUG);
		}
	}

	public int getMaxRevision(@NotNull DocumentKey documentKey) throws ResultException {
		return getValue(documentKey, DocumentHistoryKeyNamespace.KEY_MAXIMUM);
	}

	@Override
	public HistoryId getActiveRevision(@NotNull DocumentKey documentKey) throws ResultException {
		int value = getValue(documentKey, DocumentHistoryKeyNamespace.KEY_ACTIVE);
		// A stored active value of 1 maps to the no-argument HistoryId.build(); any other value,
		// e.g. 4, to HistoryId.build(4).
		return value == 1 ?
				HistoryId.build() :
				HistoryId.build(value);
	}

	@Override
	public void changeActiveRevision(@NotNull DocumentKey documentKey) throws ResultException {
		// Stores the key's history id as active; a negative id would take setValue's increment
		// branch and add 1 instead.
		setValue(documentKey, DocumentHistoryKeyNamespace.KEY_ACTIVE, documentKey.getDocumentId().getHistoryId().getId());
	}

}
