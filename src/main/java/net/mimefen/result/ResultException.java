package net.mimefen.result;

import org.jetbrains.annotations.NotNull;
import org.slf4j.event.Level;

/**
 * Checked exception that carries a {@link Result} and the level at which it should be logged.
 */
public class ResultException extends Exception {

    private final transient Result result;
    private final Level level;

    public ResultException(@NotNull Result result) {
        this(result, Level.ERROR);
    }

    public ResultException(@NotNull Result result, @NotNull Level level) {
        super(result.getMessage(), result.getCause());
        this.result = result;
        this.level = level;
    }

    @NotNull
    public Result getResult() {
        return result;
    }

    @NotNull
    public Level getLevel() {
        return level;
    }
}
