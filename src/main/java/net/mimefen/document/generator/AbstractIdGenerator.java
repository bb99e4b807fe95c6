package net.mimefen.document.generator;

/**
 * Base of the document id generators.
 */
public abstract class AbstractIdGenerator implements IdGenerator {

    protected AbstractIdGenerator() {
        // no shared state
    }
}
