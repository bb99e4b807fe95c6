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
     * Shuts the executor down and waits up to the timeout for its tasks to end. An executor that
     * has not ended by then is forced with {@code shutdownNow()} when interrupt is set; without it,
     * this is logged and the executor is left. A null executor is skipped.
     */
    public static void shutdown(@Nullable ExecutorService executor, @NotNull String name, long timeout,
                                @NotNull TimeUnit unit, boolean interrupt) {
        if (executor == null) {
            return;
        }
        executor.shutdown();
        try {
            if (!executor.awaitTermination(timeout, unit)) {
                LOGGER.warn("{}: Not terminated within {} {}{}", name, timeout, unit,
                        interrupt ? ", forcing shutdown" : "");
                if (interrupt) {
                    executor.shutdownNow();
                }
            }
        } catch (InterruptedException ex) {
            if (interrupt) {
                executor.shutdownNow();
            }
            Thread.currentThread().interrupt();
        }
    }
}
