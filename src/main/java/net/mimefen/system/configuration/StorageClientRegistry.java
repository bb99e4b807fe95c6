package net.mimefen.system.configuration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Holds one shared instance per class, made once on first request.
 */
public class StorageClientRegistry {

    private final Map<Class<?>, Object> clients = new ConcurrentHashMap<>();

    /**
     * Returns the instance of the class, made by the supplier when there is none yet. A supplier
     * that throws leaves none.
     */
    @NotNull
    public <T> T getOrAdd(@NotNull Class<T> type, @NotNull Supplier<T> supplier) {
        return type.cast(clients.computeIfAbsent(type, key -> supplier.get()));
    }
}
