package net.mimefen.document.property;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One changed property of a document, e.g. its file name.
 *
 * @param <T> type of the value
 */
public class DocumentProperty<T> {

    /**
     * Properties of a document that can be changed.
     */
    public enum Type {
        PASSWORD,
        OPERATION,
        FILENAME,
        MIME_TYPE,
        PARENT_ID,
        HISTORY,
        EXTENSION
    }

    private final Type type;
    private final T value;

    private DocumentProperty(@NotNull Type type, @Nullable T value) {
        this.type = type;
        this.value = value;
    }

    @NotNull
    public static <T> DocumentProperty<T> create(@NotNull Type type, @Nullable T value) {
        return new DocumentProperty<>(type, value);
    }

    @NotNull
    public Type getType() {
        return type;
    }

    /**
     * The value as the given type; a value of another type throws a ClassCastException.
     */
    @Nullable
    public <V> V getValue(@NotNull Class<V> valueType) {
        return valueType.cast(value);
    }
}
