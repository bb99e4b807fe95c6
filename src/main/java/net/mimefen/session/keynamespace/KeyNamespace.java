/*
 * Declares the single contract of key namespaces: yielding a base prefix.
 */
package net.mimefen.session.keynamespace;

import org.jetbrains.annotations.NotNull;

public interface KeyNamespace {

    @NotNull String basePrefix();

}
