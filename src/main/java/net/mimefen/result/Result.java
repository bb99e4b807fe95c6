/*
 * Carries an outcome: an error with an optional cause, or no error for success. It also holds a
 * list of text parameters, which the fluent addParameter calls append in order and getMessage
 * joins after the error name. ResultException wraps it so it can be thrown.
 */
package net.mimefen.result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.helpers.MessageFormatter;

/**
 * Outcome of an operation: success, or an {@link Error} with its parameters and cause.
 */
public class Result {

    public static final Result SUCCESS = new Result(null, null);

    private final Error error;
    private final Throwable cause;
    private final List<String> parameters = new ArrayList<>();

    private Result(@Nullable Error error, @Nullable Throwable cause) {
        this.error = error;
        this.cause = cause;
    }

    @NotNull
    public static Result build(@NotNull Error error) {
        return new Result(error, null);
    }

    @NotNull
    public static Result build(@NotNull Error error, @Nullable Throwable cause) {
        return new Result(error, cause);
    }

    @NotNull
    public Result addParameter(@Nullable String parameter) {
        // Null parameters are accepted and appear as "null" in getMessage.
        this.parameters.add(parameter);
        return this;
    }

    /**
     * Fills the {} placeholders of the pattern the way SLF4J does; extra arguments are dropped.
     */
    @NotNull
    public Result addParameter(@NotNull String pattern, Object... arguments) {
        this.parameters.add(MessageFormatter.basicArrayFormat(pattern, arguments));
        return this;
    }

    /**
     * Only the error decides this; a cause alone does not matter.
     */
    public boolean isError() {
        return this.error != null;
    }

    @Nullable
    public Error getError() {
        return error;
    }

    @Nullable
    public Throwable getCause() {
        return cause;
    }

    @NotNull
    public List<String> getParameters() {
        // Returns a read-only view, so parameters added later still show through it.
        return Collections.unmodifiableList(parameters);
    }

    /**
     * Example: "WEBSERVICE_SESSION_ID_NOT_VALID: Session data is not available".
     */
    @NotNull
    public String getMessage() {
        String text = error == null ? "SUCCESS" : error.name();
        // Error X with parameters "a" and "b" gives "X: a; b". Without parameters it gives just
        // the name, and "SUCCESS" when there is no error.
        return parameters.isEmpty() ? text : text + ": " + String.join("; ", parameters);
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
