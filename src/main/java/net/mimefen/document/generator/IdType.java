package net.mimefen.document.generator;

/**
 * Kinds of document ids.
 */
public enum IdType {
    SNOWFLAKE,
    UUID
}
