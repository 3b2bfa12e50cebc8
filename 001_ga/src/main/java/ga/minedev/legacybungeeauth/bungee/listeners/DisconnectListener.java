/*
 * Handles a player leaving the proxy by updating that player's stored user record and clearing the
 * per-player state kept by the userdata handler. The handler is taken from the plugin once at
 * construction. The record is looked up by name, stamped and marked logged out, then saved and
 * cached. Its session entry and pending scheduled tasks are then discarded.
 */
package ga.minedev.legacybungeeauth.bungee.listeners;

import ga.minedev.legacybungeeauth.userdata.Userdata;
import ga.minedev.legacybungeeauth.userdata.UserdataHandler;
import ga.minedev.legacybungeeauth.LegacyBungeeAuth;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.event.EventHandler;

public class DisconnectListener implements Listener {

    @Getter @Setter(AccessLevel.PRIVATE) private UserdataHandler userdataHandler;

    public DisconnectListener(LegacyBungeeAuth plugin) {
        setUserdataHandler(plugin.getUserdataHandler());
    }

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent e) {
        ProxiedPlayer p = e.getPlayer();
        // A null record means nothing is held for this player, so the method returns before saving
        // or cancelling anything.
        Userdata userdata = getUserdataHandler().getUserdata(p.getName());

        if (userdata == null) {
            return;
        }

        // Only a player who finished logging in gets a new last-seen time.
        if (userdata.isRegistered() && userdata.isLoggedIn()) {
            userdata.setLastSeen(System.currentTimeMillis());
        }

        // Unregistered non-premium players are not kept in memory
        if (!userdata.isRegistered() && !userdata.isPremium()) {
            getUserdataHandler().getUserdataMap().remove(p.getName());
        }

        // This is set before saving so the stored and cached copies both show the player as logged
        // out.
        userdata.setLoggedIn(false);

        getUserdataHandler().saveUserdata(userdata);
        getUserdataHandler().cacheUserdata(userdata);
        getUserdataHandler().getSessionMap().remove(userdata.getName());

        // The reminder and timeout tasks end with the connection they were made for.
        Optional.ofNullable(getUserdataHandler().getTasks().remove(p.getName())).ifPresent(ScheduledTask::cancel);
        // The maps return null when no task was scheduled, so the Optional skips cancel in that
        // case.
        Optional.ofNullable(getUserdataHandler().getLoginTasks().remove(p.getName())).ifPresent(ScheduledTask::cancel);
    }
}
