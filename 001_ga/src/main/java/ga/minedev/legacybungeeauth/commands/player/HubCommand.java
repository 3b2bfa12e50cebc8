/*
 * Moves a player to the hub server picked by ServerSelector and replies with configured messages
 * at each step. Console senders are refused, a missing hub is reported, and a player already on
 * the hub gets a notice instead of a transfer. Each reply is looked up by key in ConfigManager's
 * messages and colorized first.
 */
package ga.minedev.legacybungeeauth.commands.player;

import ga.minedev.legacybungeeauth.util.ChatUtil;
import ga.minedev.legacybungeeauth.util.ServerSelector;
import ga.minedev.legacybungeeauth.config.ConfigManager;
import ga.minedev.legacybungeeauth.LegacyBungeeAuth;

import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

/**
 * Sends the calling player to the hub server from ServerSelector.getHubServer().
 */
public class HubCommand extends Command {
    
    private ConfigManager configHandler;

    public HubCommand(LegacyBungeeAuth plugin, String command, List<String> list) {
        // An empty permission string lets any sender run the command, and the alias list is copied
        // into the array form the Command constructor takes.
        super(command, "", list.toArray(new String[list.size()]));

        // The config handler is taken once here, so execute reads messages through this stored
        // reference.
        setConfigHandler(plugin.getConfigHandler());
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(ChatUtil.colorize(getConfigHandler().getMessages().getString("validation.error-execute-console")));
            return;
        }

        ProxiedPlayer player = (ProxiedPlayer) sender;
        // A null result means no hub is available, so it is checked before any comparison or
        // connect.
        ServerInfo server = ServerSelector.getHubServer();

        if (server == null) {
            player.sendMessage(ChatUtil.colorize(getConfigHandler().getMessages().getString("hub.error-server")));
            return;
        }

        // Comparing against the current server stops a pointless reconnect to the same hub.
        if (player.getServer().getInfo().equals(server)) {
            player.sendMessage(ChatUtil.colorize(getConfigHandler().getMessages().getString("hub.already-in")));
            return;
        }

        player.sendMessage(ChatUtil.colorize(getConfigHandler().getMessages().getString("hub.sending-to-hub")));
        player.connect(server);
    }

    public ConfigManager getConfigHandler() {
        return configHandler;
    }

    private void setConfigHandler(ConfigManager configHandler) {
        this.configHandler = configHandler;
    }
}
