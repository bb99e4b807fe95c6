/*
 * Wraps a storage server client with its configuration and tracks the server's health in a status
 * that starts DOWN. initHealthStatus seeds that status. startHealthLogger polls a supplier on a
 * daemon thread and feeds each result to setHealthState, which logs transitions. shutdown raises
 * the shutting-down flag, stops the poller and then calls the subclass's disconnect.
 */
package net.mimefen.document.storage;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.mimefen.health.HealthState;
import net.mimefen.server.status.HealthStatus;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of an in-memory storage server that keeps the server's health state.
 *
 * @param <C> type of the wrapped client
 * @param <K> type of the configuration the client was built from
 */
public abstract class InMemoryStorageClient<C, K> implements StorageClient<C> {

    private static final Logger LOGGER = LoggerFactory.getLogger(InMemoryStorageClient.class);

    /**
     * Milliseconds between two runs of the health logger.
     */
    private static final long HEALTH_LOGGER_INTERVAL = 5000L;

    private final C client;
    private final K configuration;
    /**
     * Volatile because the health logger thread writes it while other threads read it through
     * getHealthState and isDown.
     */
    private volatile HealthStatus healthStatus = HealthStatus.createDown();
    private volatile boolean shuttingDown = false;
    /**
     * Guarded by the instance lock in startHealthLogger and shutdown; null until the logger is
     * started.
     */
    private ScheduledExecutorService healthLogger;

    protected InMemoryStorageClient(@NotNull C client, @NotNull K configuration) {
        this.client = client;
        this.configuration = configuration;
    }

    @Override
    @NotNull
    public C getClient() {
        return client;
    }

    @NotNull
    public K getConfiguration() {
        return configuration;
    }

    @NotNull
    public abstract String getName();

    public abstract void disconnect();

    /**
     * Unlike setHealthState, replaces the status without comparing or logging.
     */
    protected void initHealthStatus(@NotNull HealthStatus healthStatus) {
        this.healthStatus = healthStatus;
    }

    /**
     * Sets the state; a change of state is logged.
     */
    public void setHealthState(@NotNull HealthStatus healthStatus) {
        HealthStatus previous = this.healthStatus;
        this.healthStatus = healthStatus;
        // Only a change of HealthState is logged; a new message with the same state replaces the
        // status silently.
        if (previous.getState() != healthStatus.getState()) {
            if (healthStatus.getState() == HealthState.UP) {
                LOGGER.info("{}: Health state changed to {}: {}", getName(), healthStatus.getState(), healthStatus.getMessage());
            } else {
                LOGGER.warn("{}: Health state changed to {}: {}", getName(), healthStatus.getState(), healthStatus.getMessage());
            }
        }
    }

    @NotNull
    public HealthStatus getHealthState() {
        return healthStatus;
    }

    @Override
    public boolean isDown() {
        return healthStatus.getState() == HealthState.DOWN;
    }

    /**
     * Runs the supplier periodically on its own thread. A null result keeps the current state.
     */
    protected synchronized void startHealthLogger(@NotNull Supplier<HealthStatus> supplier) {
        // A second call returns here, so each client runs at most one logger thread, and it is not
        // restarted after shutdown has stopped it.
        if (healthLogger != null) {
            return;
        }
        healthLogger = Executors.newSingleThreadScheduledExecutor(BasicThreadFactory.builder()
                .namingPattern(getName() + " Health Logger").daemon(true).build());
        // With a fixed delay, each check starts 5000 ms after the previous one ends, so a slow
        // supplier never overlaps itself; the first check also waits 5000 ms.
        healthLogger.scheduleWithFixedDelay(() -> {
            try {
                HealthStatus status = supplier.get();
                if (status != null) {
                    setHealthState(status);
                }
            } catch (Exception ex) {
                // Catching here keeps the schedule alive, since an exception escaping the task
                // would cancel all later runs; the state stays unchanged.
                LOGGER.error("{}: Health check failed: {}", getName(), ex.getMessage());
            }
        }, HEALTH_LOGGER_INTERVAL, HEALTH_LOGGER_INTERVAL, TimeUnit.MILLISECONDS);
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    /**
     * Stops the health logger, then disconnects the client.
     */
    public void shutdown() {
        // Set first, so isShuttingDown already reports true while the logger stops and the client
        // disconnects.
        shuttingDown = true;
        synchronized (this) {
            if (healthLogger != null) {
                // shutdownNow interrupts a check in progress; disconnect then runs outside the
                // lock.
                healthLogger.shutdownNow();
            }
        }
        disconnect();
    }
}
