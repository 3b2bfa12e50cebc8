/*
 * Pairs one ConfigLoader for config.yml with one for lang.yml, both built in the constructor, and
 * hands out their Configuration objects as settings and messages.
 */
package ga.minedev.legacybungeeauth.config;

import ga.minedev.legacybungeeauth.LegacyBungeeAuth;

import net.md_5.bungee.config.Configuration;

public class ConfigManager {
    private ConfigLoader mainConfig, langConfig;
    public ConfigManager(LegacyBungeeAuth plugin){
        setMainConfig(new ConfigLoader(plugin, "config.yml"));
        setLangConfig(new ConfigLoader(plugin, "lang.yml"));
    }

    /**
     * Loads the main config first, then the language file; getters return what each loader holds
     * afterwards.
     */
    public void reload() {
        mainConfig.load();
        langConfig.load();
    }

    public Configuration getConfig() {
        return mainConfig.getConfig();
    }

    public Configuration getMessages() {
        return langConfig.getConfig();
    }

    private void setMainConfig(ConfigLoader mainConfig) {
        this.mainConfig = mainConfig;
    }

    private void setLangConfig(ConfigLoader langConfig) {
        this.langConfig = langConfig;
    }
}
