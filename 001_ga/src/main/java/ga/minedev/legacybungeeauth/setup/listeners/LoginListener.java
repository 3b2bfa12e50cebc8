package ga.minedev.legacybungeeauth.setup.listeners;

import ga.minedev.legacybungeeauth.LegacyBungeeAuth;
import ga.minedev.legacybungeeauth.userdata.Userdata;
import ga.minedev.legacybungeeauth.userdata.UserdataHandler;

import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Premium names, and names waiting for premium verification, log in through online mode.
 */
public class LoginListener implements Listener {

    private final LegacyBungeeAuth plugin;

    public LoginListener(LegacyBungeeAuth plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPreLogin(PreLoginEvent event) {
        String name = event.getConnection().getName();
        UserdataHandler userdataHandler = plugin.getUserdataHandler();

        // A name with no record gets a new one here, where the plug-in first handles the join.
        if (userdataHandler.getUserdata(name) == null) {
            userdataHandler.getUserdataMap().putIfAbsent(name, new Userdata(name));
        }

        if (userdataHandler.getUserdata(name).isPremium() || userdataHandler.getPendingVerification().contains(name)) {
            event.getConnection().setOnlineMode(true);
        }
    }

    /**
     * The proxy only raises LoginEvent once the online-mode check has passed, so the name is
     * verified from here on, and its record takes the premium UUID the player is online under.
     */
    @EventHandler
    public void onLogin(LoginEvent event) {
        if (event.getConnection().isOnlineMode()) {
            plugin.getUserdataHandler().getPendingVerification().remove(event.getConnection().getName());
            plugin.getUserdataHandler().getUserdata(event.getConnection().getName()).setUuid(event.getConnection().getUniqueId().toString());
        }
    }
}
