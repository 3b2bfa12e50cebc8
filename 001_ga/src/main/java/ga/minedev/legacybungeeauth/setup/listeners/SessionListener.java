/*
 * Resumes the login of a registered player who rejoins from the address stored in their record
 * while the session window is still open. The player is then marked as logged in in memory, the
 * time is recorded in the session map and a message is sent. Because its priority is LOW, this
 * handler runs before JoinListener's default-priority handler, which then sends the player to the
 * hub.
 */
package ga.minedev.legacybungeeauth.setup.listeners;

import ga.minedev.legacybungeeauth.LegacyBungeeAuth;
import ga.minedev.legacybungeeauth.userdata.Userdata;
import ga.minedev.legacybungeeauth.userdata.UserdataHandler;
import ga.minedev.legacybungeeauth.util.ChatUtil;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

/**
 * A registered player who comes back from the same address while the session lasts is logged in
 * without /login. Runs before JoinListener, which then treats the player as logged in.
 */
public class SessionListener implements Listener {

    private final LegacyBungeeAuth plugin;

    public SessionListener(LegacyBungeeAuth plugin) {
        this.plugin = plugin;
    }

    /**
     * LOW handlers run before NORMAL ones, and this order is what lets JoinListener see the
     * logged-in flag set here.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onPostLogin(PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();
        UserdataHandler userdataHandler = plugin.getUserdataHandler();
        Userdata userdata = userdataHandler.getUserdata(player.getName());
        // This is the textual form of the connecting address, which is compared as a string with
        // the stored ip.
        String ip = player.getAddress().getAddress().getHostAddress();

        // All four conditions must hold. An unregistered record, session.enabled set to false, an
        // expired lastSeen or a different address each leave the player to log in normally.
        if (userdata.isRegistered() && userdata.isSessionEnabled() && userdata.isSessionValid() && ip.equals(userdata.getIp())) {
            userdata.setLoggedIn(true);
            // This stores the time of the resumed login in milliseconds, under the player's name.
            userdataHandler.getSessionMap().put(player.getName(), System.currentTimeMillis());
            player.sendMessage(ChatUtil.colorize(plugin.getConfigHandler().getMessages().getString("login.cracked.session-login")));
        }
    }
}
