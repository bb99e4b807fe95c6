package net.mimefen.session;

import net.mimefen.id.SessionId;
import net.mimefen.result.Result;
import net.mimefen.system.keystore.KeyStorePassword;

import org.jetbrains.annotations.NotNull;

/**
 * Data of one session.
 */
public interface IntfSessionData {

    @NotNull SessionId getSessionId();

    /**
     * Sets the password of a key store for this session.
     */
    @NotNull Result updatePassword(@NotNull String keyStoreName, @NotNull KeyStorePassword keyStorePassword);
}
