package net.mimefen.utils.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shuts executors down within a timeout.
 */
public final class ExecutorShutdownHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExecutorShutdownHelper.class);

    private ExecutorShutdownHelper() {
        // utility
    }

    /**
     * Shuts the executor down and waits up to the timeout, then forces it. With interrupt, running
     * tasks are interrupted at once. A null executor is skipped.
     */
    public static void shutdown(@Nullable ExecutorService executor, @NotNull String name, long timeout,
                                @NotNull TimeUnit unit, boolean interrupt) {
        if (executor == null) {
            return;
        }
        if (interrupt) {
            executor.shutdownNow();
        } else {
            executor.shutdown();
        }
        try {
            if (!executor.awaitTermination(timeout, unit)) {
                LOGGER.warn("{}: Not terminated within {} {}, forcing shutdown", name, timeout, unit);
                executor.shutdownNow();
            }
        } catch (InterruptedException ex) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
