package ga.minedev.legacybungeeauth.config;

import ga.minedev.legacybungeeauth.LegacyBungeeAuth;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * One YAML file in the plugin's data folder, copied from the default in the jar when it is missing.
 */
public class ConfigLoader {
    private final LegacyBungeeAuth plugin;
    private final String fileName;
    private Configuration config;

    public ConfigLoader(LegacyBungeeAuth plugin, String fileName) {
        this.plugin = plugin;
        this.fileName = fileName;
        load();
    }

    /**
     * Reads the file again, writing the default first when it does not exist.
     */
    public void load() {
        File file = new File(plugin.getDataFolder(), fileName);
        try {
            if (!file.exists()) {
                Files.createDirectories(plugin.getDataFolder().toPath());
                try (InputStream defaults = plugin.getResourceAsStream(fileName)) {
                    Files.copy(defaults, file.toPath());
                }
            }
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not load " + fileName, exception);
        }
    }

    public Configuration getConfig() {
        return config;
    }
}
