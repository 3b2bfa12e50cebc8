/*
 * Blocks chat and commands on a BungeeCord proxy from players who are neither logged in nor
 * premium, when the config forbids chat. Each chat event is checked against that player's userdata
 * and the config's allowed-commands list. A blocked message is cancelled and answered with a
 * sign-in or sign-up prompt, chosen by whether the player is registered.
 */
package ga.minedev.legacybungeeauth.listener.chat;

import ga.minedev.legacybungeeauth.config.ConfigManager;
import ga.minedev.legacybungeeauth.userdata.Userdata;
import ga.minedev.legacybungeeauth.userdata.UserdataHandler;
import ga.minedev.legacybungeeauth.LegacyBungeeAuth;
import ga.minedev.legacybungeeauth.util.ChatUtil;

import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class ChatListener implements Listener {

    private ConfigManager configHandler;
    private UserdataHandler userdataHandler;

    /**
     * Both handlers are read once here, so the plugin must have created them before this listener
     * is built.
     */
    public ChatListener(LegacyBungeeAuth plugin) {
        this.setConfigHandler(plugin.getConfigHandler());
        this.setUserdataHandler(plugin.getUserdataHandler());
    }

    @EventHandler
    public void onChat(ChatEvent event) {
        Connection conn = event.getSender();
        // Only players are checked; other sender types pass through.
        if (!(conn instanceof ProxiedPlayer)) {
            return;
        }

        ProxiedPlayer player = (ProxiedPlayer) conn;

        Userdata userdata = getUserdataHandler().getUserdata(player.getName());

        // Logged-in and premium players skip every restriction.
        if (userdata.isLoggedIn() || userdata.isPremium()) {
            return;
        }

        if (!getConfigHandler().getConfig().getBoolean("restrictions.allow-chat")) {
            // BungeeCord sends commands through this event too, so "/login secret" yields
            // "/login"; list entries must match that token exactly, slash included.
            String argument = event.getMessage().split(" ")[0];

            if (!getConfigHandler().getConfig().getStringList("restrictions.allowed-commands").contains(argument)) {
                // Registered players are asked to sign in, others to sign up
                if (userdata.isRegistered()) {
                    // Cancelling keeps the message from reaching the backend server.
                    event.setCancelled(true);
                    player.sendMessage(ChatUtil.colorize(getConfigHandler().getMessages()
                            .getString("login.cracked.signin")));
                } else {
                    event.setCancelled(true);
                    player.sendMessage(ChatUtil.colorize(getConfigHandler().getMessages()
                            .getString("login.register.signup")));
                }
            }
        }
    }

    public ConfigManager getConfigHandler() {
        return configHandler;
    }

    public UserdataHandler getUserdataHandler() {
        return userdataHandler;
    }

    private void setConfigHandler(ConfigManager configHandler) {
        this.configHandler = configHandler;
    }

    private void setUserdataHandler(UserdataHandler userdataHandler) {
        this.userdataHandler = userdataHandler;
    }
}
