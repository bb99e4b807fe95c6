package net.mimefen.health;

/**
 * Whether a server can be used.
 */
public enum HealthState {
    UP,
    DOWN
}
