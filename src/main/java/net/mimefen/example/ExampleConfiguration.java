package net.mimefen.example;

import net.mimefen.starter.config.ConfigFile;
import net.mimefen.system.configuration.IConfiguration;
import net.mimefen.system.configuration.Settings;
import net.mimefen.system.configuration.StorageClientRegistry;

import org.jetbrains.annotations.NotNull;

/**
 * The loading program's configuration: one registry of shared clients, the providers' Redisson
 * YAML and the key namespace.
 */
public class ExampleConfiguration implements IConfiguration {

    private final StorageClientRegistry storageClientRegistry = new StorageClientRegistry();
    private final Settings settings = new Settings();
    private final String namespace;

    /**
     * @param namespace namespace of the storage keys
     * @param yaml      Redisson YAML for every provider; empty for the default server
     */
    public ExampleConfiguration(@NotNull String namespace, @NotNull String yaml) {
        this.namespace = namespace;
        for (ConfigFile configFile : ConfigFile.values()) {
            settings.put(configFile, yaml);
        }
    }

    /**
     * Redisson YAML for one server, e.g. scheme "valkey" and address "127.0.0.1:6379".
     */
    @NotNull
    public static String singleServerYaml(@NotNull String scheme, @NotNull String address) {
        return "singleServerConfig:\n  address: \"" + scheme + "://" + address + "\"\n";
    }

    @Override
    @NotNull
    public StorageClientRegistry getStorageClientRegistry() {
        return storageClientRegistry;
    }

    @Override
    @NotNull
    public Settings getSettings() {
        return settings;
    }

    @Override
    @NotNull
    public String getNamespace() {
        return namespace;
    }
}
