/*
 * Handles the admin "/auth" proxy command: with no arguments it prints the configured help lines,
 * and otherwise the first argument selects purge, unregister or reload. Purge and unregister look
 * up stored userdata by the second argument, kick the matching player if online, report success
 * with the record's uuid, then pass the record to the userdata handler's purge. Reload asks the
 * config manager to reload. The config manager and userdata handler are taken from the plugin
 * once, in the constructor, and read through getters on each run.
 */
package command;

import ga.minedev.legacybungeeauth.config.ConfigManager;
import ga.minedev.legacybungeeauth.userdata.Userdata;
import ga.minedev.legacybungeeauth.userdata.UserdataHandler;
import ga.minedev.legacybungeeauth.LegacyBungeeAuth;
import ga.minedev.legacybungeeauth.util.ChatUtil;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class AuthCommand extends Command {

    private ConfigManager config;
    private UserdataHandler userdataHandler;

    public AuthCommand(LegacyBungeeAuth legacy) {
        // Registers the command name "auth" with a permission node, so the proxy only runs execute
        // for senders holding that permission.
        super("auth", "legacybungeeauth.command.auth");

        setConfig(legacy.getConfigHandler());
        setUserdataHandler(legacy.getUserdataHandler());
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length < 1) {
            // Each help line is colorized and sent as its own message; an empty list sends
            // nothing.
            for (String message : getConfig().getMessages().getStringList("commands.admin.command-help")) {
                sender.sendMessage(ChatUtil.colorize(message));
            }
            return;
        }

        // Subcommand names match case-insensitively; an unknown first argument falls through all
        // three branches and sends nothing.
        if (args[0].equalsIgnoreCase("purge")) {
            // /auth purge <player>

            if (args.length < 2) {
                sender.sendMessage(ChatUtil.colorize(getConfig().getMessages().getString("commands.admin.purge.wrong-usage")));
                return;
            }

            // The raw second argument is passed to the handler, and a null result means no stored
            // record exists.
            Userdata userdata = getUserdataHandler().getUserdata(args[1]);

            if (userdata == null) {
                sender.sendMessage(ChatUtil.colorize(getConfig().getMessages().getString("commands.admin.purge.error-unregister")));
                return;
            }

            ProxiedPlayer proxiedPlayer = ProxyServer.getInstance().getPlayer(userdata.getUniqueId());

            // A null player means the target is offline, so only the confirmation and the purge
            // run.
            if (proxiedPlayer != null && proxiedPlayer.isConnected()) {
                sender.sendMessage(ChatUtil.colorize(getConfig().getMessages().getString("commands.admin.purge.kick-player-online").replace("<target>", proxiedPlayer.getName())));
                proxiedPlayer.disconnect(ChatUtil.colorize(getConfig().getMessages().getString("commands.admin.purge.kick-message")));
            }

            // The success text has <target> replaced with the stored uuid string rather than the
            // player name, and is sent before the purge call.
            sender.sendMessage(ChatUtil.colorize(getConfig().getMessages()
                    .getString("commands.admin.purge.success").replace("<target>", userdata.getUuid())));

            getUserdataHandler().purge(userdata);
            return;
        }

        if (args[0].equalsIgnoreCase("unregister")) {
            // /auth unregister <player>

            if (args.length < 2) {
                sender.sendMessage(ChatUtil.colorize(getConfig().getMessages().getString("commands.admin.unregister.wrong-usage")));
                return;
            }

            Userdata userdata = getUserdataHandler().getUserdata(args[1]);

            if (userdata == null) {
                sender.sendMessage(ChatUtil.colorize(getConfig().getMessages().getString("commands.admin.unregister.error-unregister")));
                return;
            }

            // This check is the only difference from purge: a record that exists but is not
            // registered gets the same error as a missing one.
            if (!userdata.isRegistered()) {
                sender.sendMessage(ChatUtil.colorize(getConfig().getMessages().getString("commands.admin.unregister.error-unregister")));
                return;
            }

            ProxiedPlayer proxiedPlayer = ProxyServer.getInstance().getPlayer(userdata.getUniqueId());

            if (proxiedPlayer != null && proxiedPlayer.isConnected()) {
                sender.sendMessage(ChatUtil.colorize(getConfig().getMessages().getString("commands.admin.unregister.kick-player-online").replace("<target>", proxiedPlayer.getName())));
                proxiedPlayer.disconnect(ChatUtil.colorize(getConfig().getMessages().getString("commands.admin.unregister.kick-message")));
            }

            sender.sendMessage(ChatUtil.colorize(getConfig().getMessages()
                    .getString("commands.admin.unregister.success").replace("<target>", userdata.getUuid())));

            // Unregister also hands the whole record to purge rather than clearing only its
            // registration state.
            getUserdataHandler().purge(userdata);
            return;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            // /auth reload

            getConfig().reload();

            // The reply is a literal string rather than a config key, so its text is not affected
            // by the reload.
            sender.sendMessage(ChatUtil.colorize("&d[Auth] &eReloaded Configuration"));
            return;
        }
    }

    public ConfigManager getConfig() {
        return config;
    }

    public UserdataHandler getUserdataHandler() {
        return userdataHandler;
    }

    /**
     * Setters are private and called only from the constructor, so both fields are fixed after
     * construction.
     */
    private void setConfig(ConfigManager configHandler) {
        this.config = configHandler;
    }

    private void setUserdataHandler(UserdataHandler userdataHandler) {
        this.userdataHandler = userdataHandler;
    }
}
