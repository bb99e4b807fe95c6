package net.mimefen.system.keystore;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Password of a key store, given by the caller and kept in the session data.
 */
public final class KeyStorePassword {

    private String password;

    private KeyStorePassword() {
        // for deserialization
    }

    public KeyStorePassword(@NotNull String password) {
        this.password = password;
    }

    @NotNull
    public String getPassword() {
        return password;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof KeyStorePassword that && Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(password);
    }
}
