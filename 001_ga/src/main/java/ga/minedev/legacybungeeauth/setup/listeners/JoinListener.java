/*
 * Looks up the joining player's record after the proxy accepts the connection and gives the player
 * a new captcha. A player who is already logged in or premium goes straight to the hub. Any other
 * player gets a repeating reminder task and a one-shot timeout task, both kept by name in
 * UserdataHandler, and is sent to the auth server. This handler runs after SessionListener's, so a
 * resumed session already counts as logged in here.
 */
package ga.minedev.legacybungeeauth.setup.listeners;

import ga.minedev.legacybungeeauth.LegacyBungeeAuth;
import ga.minedev.legacybungeeauth.userdata.Userdata;
import ga.minedev.legacybungeeauth.userdata.UserdataHandler;
import ga.minedev.legacybungeeauth.userdata.task.AuthTitleTask;
import ga.minedev.legacybungeeauth.userdata.task.LoginTimeoutTask;
import ga.minedev.legacybungeeauth.util.CaptchaFactory;
import ga.minedev.legacybungeeauth.util.LoginUtil;
import ga.minedev.legacybungeeauth.util.ServerSelector;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.event.EventHandler;

/**
 * Loads the joining player's record and makes a captcha. A player who still has to sign in gets
 * the reminder and timeout tasks and is sent to the auth server; the others go on to the hub.
 */
public class JoinListener implements Listener {

    private final LegacyBungeeAuth plugin;

    public JoinListener(LegacyBungeeAuth plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPostLogin(PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();
        UserdataHandler userdataHandler = plugin.getUserdataHandler();
        // LoginListener creates a record for each new name at pre-login, so a record is already
        // cached by the time this event fires.
        Userdata userdata = userdataHandler.getUserdata(player.getName());

        // Each join replaces the player's previous captcha, including for players who will skip
        // the login.
        userdataHandler.getCaptchas().put(player.getName(), CaptchaFactory.createCaptcha());

        // No tasks are scheduled on this path, so there is nothing to cancel later for these
        // players.
        if (userdata.isLoggedIn() || userdata.isPremium()) {
            LoginUtil.completeLogin(player);
            return;
        }

        Configuration config = plugin.getConfigHandler().getConfig();
        TaskScheduler scheduler = plugin.getProxy().getScheduler();
        // The reminder first runs after 1 second and then every reminder-seconds. With the test
        // settings of 1, it runs at 1 s, 2 s, 3 s and so on. The task is stored under the player's
        // name so that other code can cancel it.
        userdataHandler.getTasks().put(player.getName(), scheduler.schedule(plugin,
                new AuthTitleTask(userdataHandler, userdata), 1, config.getInt("login.reminder-seconds"), TimeUnit.SECONDS));
        // The timeout runs once, timeout-seconds after the join.
        userdataHandler.getLoginTasks().put(player.getName(), scheduler.schedule(plugin,
                new LoginTimeoutTask(userdataHandler, userdata), config.getInt("login.timeout-seconds"), TimeUnit.SECONDS));

        player.connect(ServerSelector.getAuthServer());
    }
}
