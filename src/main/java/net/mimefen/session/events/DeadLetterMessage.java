package net.mimefen.session.events;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.redisson.api.StreamMessageId;

/**
 * Failed message to be stored in the dead letter queue.
 * Use {@link DeadLetterQueue#publish(DeadLetterMessage)} to send this message.
 */
public class DeadLetterMessage {
	// the id is not always available
	private StreamMessageId id;
	/**
	 * Only origin is fixed at creation. The other fields are filled through the chained setters
	 * and stay null, or 0 for deliveries, until set.
	 */
	private StorageStreamEvent storageStreamEvent;
	private long deliveries;
	private String reason;
	private Exception cause;
	private final DeadLetterQueue.Origin origin;

	/**
	 * Private so that instances are only built through create(origin).
	 */
	private DeadLetterMessage(@NotNull final DeadLetterQueue.Origin origin) {
		this.origin = origin;
	}

	/**
	 * @param origin the origin of the message, can be used for searching in the dead-letter-queue.
	 * @return {@link DeadLetterMessage}
	 */
	public static DeadLetterMessage create(@NotNull final DeadLetterQueue.Origin origin) {
		return new DeadLetterMessage(origin);
	}

	/**
	 * @param id the id of the failed message
	 * @return {@link DeadLetterMessage}
	 */
	@NotNull
	public DeadLetterMessage id(@Nullable final StreamMessageId id) {
		// Each setter overwrites the previous value and returns this for chaining.
		this.id = id;
		return this;
	}

	/**
	 * @param value the failed message
	 * @return {@link DeadLetterMessage}
	 */
	@NotNull
	public DeadLetterMessage storageStreamEvent(@NotNull final StorageStreamEvent value) {
		this.storageStreamEvent = value;
		return this;
	}

	/**
	 * @param deliveries the number of times the message was delivered or tried to be delivered
	 * @return {@link DeadLetterMessage}
	 */
	@NotNull
	public DeadLetterMessage deliveries(final long deliveries) {
		this.deliveries = deliveries;
		return this;
	}

	/**
	 * @param reason the reason why the message cannot be delivered
	 * @return {@link DeadLetterMessage}
	 */
	@NotNull
	public DeadLetterMessage reason(@NotNull final String reason) {
		this.reason = reason;
		return this;
	}

	/**
	 * @param cause the cause exception, if available
	 * @return {@link DeadLetterMessage}
	 */
	@NotNull
	public DeadLetterMessage cause(@Nullable final Exception cause) {
		this.cause = cause;
		return this;
	}

	@Nullable
	public StreamMessageId getId() {
		return id;
	}

	@NotNull
	public StorageStreamEvent getStorageStreamEvent() {
		return storageStreamEvent;
	}

	public long getDeliveries() {
		return deliveries;
	}

	@NotNull
	public String getReason() {
		return reason;
	}

	@Nullable
	public Exception getCause() {
		return cause;
	}

	@NotNull
	public DeadLetterQueue.Origin getOrigin() {
		return origin;
	}
}
