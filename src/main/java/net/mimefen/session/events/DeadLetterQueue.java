/*
 * Declares a closeable sink for undeliverable messages, each tagged with an Origin that Jackson
 * writes as eventWriter or eventConsumer.
 */
package net.mimefen.session.events;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Closeable;

import org.jetbrains.annotations.NotNull;

/**
 * Dead-Letter-Queue API.
 */
public interface DeadLetterQueue extends Closeable {

	void publish(@NotNull DeadLetterMessage message);

	enum Origin {
		@JsonProperty("eventWriter")
		EVENT_WRITER,
		@JsonProperty("eventConsumer")
		EVENT_CONSUMER
	}
}
