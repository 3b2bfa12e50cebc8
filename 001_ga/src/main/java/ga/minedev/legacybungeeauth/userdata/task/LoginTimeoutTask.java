/*
 * Runnable that checks whether the player named in the userdata still has a pending login task in
 * the handler's name-keyed map. If the userdata shows the login is done or skipped, it cancels and
 * removes that task; otherwise it disconnects the player with the configured timeout message.
 */
package ga.minedev.legacybungeeauth.userdata.task;

import ga.minedev.legacybungeeauth.util.ChatUtil;
import ga.minedev.legacybungeeauth.userdata.Userdata;
import ga.minedev.legacybungeeauth.userdata.UserdataHandler;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class LoginTimeoutTask implements Runnable {
    /**
     * Both fields are set once by the constructor through private setters and are only read
     * afterwards.
     */
    private UserdataHandler userdataHandler;
    private Userdata userdata;

    public LoginTimeoutTask(UserdataHandler userdataHandler, Userdata userdata) {
        this.setUserdataHandler(userdataHandler);
        this.setUserdata(userdata);
    }

    @Override
    public void run() {
        // When no task is registered under the player's name, the run does nothing, so a run after
        // removal is a no-op.
        if (this.getUserdataHandler().getLoginTasks().containsKey(this.getUserdata().getName())) {
            // No timeout needed any more: drop the pending task instead of kicking
            if (this.getUserdata().isLoggedIn() || this.getUserdata().isLoginSkipped()) {
                this.getUserdataHandler().getLoginTasks().get(this.getUserdata().getName()).cancel();
                this.getUserdataHandler().getLoginTasks().remove(this.getUserdata().getName());
            } else {
                // This kick branch leaves the map entry in place.
                ProxiedPlayer player = ProxyServer.getInstance().getPlayer(this.getUserdata().getName());
                // The kick text comes from the "kick.login-timeout" config entry, passed through
                // ChatUtil.colorize.
                player.disconnect(ChatUtil.colorize(this.userdataHandler.getPlugin().getConfigHandler().getMessages().getString("kick.login-timeout")));
            }
        }
    }

    public UserdataHandler getUserdataHandler() {
        return this.userdataHandler;
    }

    public Userdata getUserdata() {
        return this.userdata;
    }

    private void setUserdataHandler(UserdataHandler userdataHandler) {
        this.userdataHandler = userdataHandler;
    }

    private void setUserdata(Userdata userdata) {
        this.userdata = userdata;
    }
}
