package net.mimefen.system.configuration;

import java.util.EnumMap;
import java.util.Map;

import net.mimefen.starter.config.ConfigFile;

import org.jetbrains.annotations.NotNull;

/**
 * Contents of the configuration files, e.g. the Redisson YAML of a provider.
 */
public class Settings {

    private final Map<ConfigFile, String> contents = new EnumMap<>(ConfigFile.class);

    @NotNull
    public Settings put(@NotNull ConfigFile configFile, @NotNull String content) {
        contents.put(configFile, content);
        return this;
    }

    /**
     * An empty content when the file was not given.
     */
    @NotNull
    public Content get(@NotNull ConfigFile configFile) {
        return new Content(contents.getOrDefault(configFile, ""));
    }

    /**
     * Content of one configuration file.
     */
    public record Content(@NotNull String text) {

        @NotNull
        public String generateAsString() {
            return text;
        }
    }
}
