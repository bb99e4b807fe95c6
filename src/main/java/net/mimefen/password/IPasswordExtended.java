package net.mimefen.password;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Passwords of a document, handed in by the caller. Stored as JSON with its class name, so that
 * any implementation reads back as itself.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public interface IPasswordExtended {
}
