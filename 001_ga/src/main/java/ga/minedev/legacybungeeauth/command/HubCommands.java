/*
 * Registers the plugin's player commands with the BungeeCord proxy when an instance is built:
 * login, register, hub, change-password, auth and premium. Each command goes through one helper
 * that hands it to the proxy's plugin manager under the stored plugin instance.
 */
package ga.minedev.legacybungeeauth.command;

import command.AuthCommand;
import command.ChangePasswordCommand;
import command.LoginCommand;
import command.PremiumCommand;
import command.RegisterCommand;
import ga.minedev.legacybungeeauth.commands.player.HubCommand;
import ga.minedev.legacybungeeauth.config.ConfigManager;
import ga.minedev.legacybungeeauth.LegacyBungeeAuth;

import net.md_5.bungee.api.plugin.Command;

public class HubCommands  {
    private LegacyBungeeAuth legacy;

    public HubCommands(LegacyBungeeAuth instance) {
        // This must run first, because registerCommand reads the plugin back through getLegacy.
        setLegacy(instance);

        registerCommand(new LoginCommand(instance));
        registerCommand(new RegisterCommand(instance));

        ConfigManager configHandler = instance.getConfigHandler();

        // The hub command's name and alias list come from the hub section of the loaded config.
        registerCommand(new HubCommand(instance,
                configHandler.getConfig().getString("servers.hub.commands.fallback-command"),
                configHandler.getConfig().getStringList("servers.hub.commands.aliases")));
        registerCommand(new ChangePasswordCommand(instance));
        registerCommand(new AuthCommand(instance));
        registerCommand(new PremiumCommand(instance));

    }

    private void registerCommand(Command command) {
        getLegacy().getProxy().getPluginManager().registerCommand(getLegacy(), command);
    }

    public LegacyBungeeAuth getLegacy() {
        return legacy;
    }

    private void setLegacy(LegacyBungeeAuth legacy) {
        this.legacy = legacy;
    }
}
