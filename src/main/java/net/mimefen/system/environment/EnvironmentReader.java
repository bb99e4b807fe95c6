/*
 * Fills annotated fields of one object from settings. forInstance binds the object, withLogger can
 * swap the logger, and scan walks the class's own declared fields. For each annotated field, scan
 * looks up the prefixed name, converts the trimmed text to the field type and writes it by
 * reflection.
 */
package net.mimefen.system.environment;

import java.lang.reflect.Field;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces the defaults of the {@link Environment} fields of an instance with configured settings.
 * A setting "prefix.name" is read as a Java system property, else as the environment variable
 * PREFIX_NAME. A value that does not convert keeps the default and is logged.
 */
public final class EnvironmentReader {

    private final Object instance;
    private Logger logger = LoggerFactory.getLogger(EnvironmentReader.class);

    private EnvironmentReader(@NotNull Object instance) {
        this.instance = instance;
    }

    @NotNull
    public static EnvironmentReader forInstance(@NotNull Object instance) {
        return new EnvironmentReader(instance);
    }

    @NotNull
    public EnvironmentReader withLogger(@NotNull Logger logger) {
        this.logger = logger;
        return this;
    }

    public void scan() {
        Class<?> type = instance.getClass();
        EnvironmentRoot root = type.getAnnotation(EnvironmentRoot.class);
        // Prefix "redis" and name "timeout" give "redis.timeout"; without EnvironmentRoot the name
        // stands alone.
        String prefix = root == null ? "" : root.prefix() + ".";
        // Only fields declared on the instance's own class are scanned; inherited fields are not.
        for (Field field : type.getDeclaredFields()) {
            Environment environment = field.getAnnotation(Environment.class);
            if (environment == null) {
                continue;
            }
            String name = prefix + environment.name();
            String value = lookup(name);
            // When no setting is found, the field keeps its current value.
            if (value == null) {
                continue;
            }
            try {
                field.setAccessible(true);
                field.set(instance, convert(field.getType(), value.trim()));
            } catch (Exception ex) {
                // Any failure, such as a parse error or an unsupported type, is logged with the
                // untrimmed value, and the loop moves on to the next field.
                logger.warn("Invalid value '{}' for setting '{}', the default is kept: {}", value, name, ex.getMessage());
            }
        }
    }

    @Nullable
    private static String lookup(@NotNull String name) {
        String value = System.getProperty(name);
        // A system property wins; otherwise "redis.timeout" is read from the environment as
        // REDIS_TIMEOUT.
        return value != null ? value : System.getenv(name.toUpperCase(Locale.ROOT).replace('.', '_'));
    }

    @NotNull
    private static Object convert(@NotNull Class<?> type, @NotNull String value) {
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(value);
        } else if (type == long.class || type == Long.class) {
            return Long.parseLong(value);
        } else if (type == boolean.class || type == Boolean.class) {
            // Stricter than Boolean.parseBoolean, which would turn "yes" into false; here "yes"
            // fails and the default stays.
            if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException("not a boolean");
            }
            return Boolean.parseBoolean(value);
        } else if (type == String.class) {
            return value;
        }
        throw new IllegalArgumentException("unsupported field type " + type.getSimpleName());
    }
}
