/*
 * Re-sends a login or registration title and chat prompt to one player on each run, and stops
 * itself once that player is logged in or premium. The task is tracked in the handler's task map
 * under the player's name, and a run does nothing unless that entry exists. When the player no
 * longer needs prompting, the run cancels the stored task and then removes the entry. Registered
 * players get the login prompt, and unregistered players get the register prompt with their
 * captcha put in place of "<captcha>".
 */
package ga.minedev.legacybungeeauth.userdata.task;

import ga.minedev.legacybungeeauth.util.ChatUtil;
import ga.minedev.legacybungeeauth.utils.TitleSender;
import ga.minedev.legacybungeeauth.userdata.Userdata;
import ga.minedev.legacybungeeauth.userdata.UserdataHandler;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Repeating task that reminds a player who is not yet authenticated to log in or register,
 * and cancels itself once the player no longer needs it.
 */
public class AuthTitleTask implements Runnable {

    private UserdataHandler userdataHandler;
    private Userdata userdata;

    public AuthTitleTask(UserdataHandler userdataHandler, Userdata userdata) {
        setUserdataHandler(userdataHandler);
        setUserdata(userdata);
    }

    @Override
    public void run() {

        // Because of this check, a run that fires after the entry was removed elsewhere does
        // nothing.
        if (getUserdataHandler().getTasks().containsKey(getUserdata().getName())) {

            if (getUserdata().isLoggedIn() || getUserdata().isPremium()) {
                // The task is reached only through the map, so it is cancelled before the entry is
                // removed; removing first would lose the handle and leave the task repeating.
                getUserdataHandler().getTasks().get(getUserdata().getName()).cancel();
                getUserdataHandler().getTasks().remove(getUserdata().getName());
                return;
            }

            // The player is looked up by the stored name on every run instead of being kept in a
            // field.
            ProxiedPlayer player = ProxyServer.getInstance().getPlayer(getUserdata().getName());

            if (getUserdata().isRegistered()) {
                TitleSender.sendTitle(player,
                        getUserdataHandler().getPlugin().getConfigHandler().getMessages().getString("titles.login.top"),
                        getUserdataHandler().getPlugin().getConfigHandler().getMessages().getString("titles.login.bottom"),
                        getUserdataHandler().getPlugin().getConfigHandler().getMessages().getInt("titles.login.options.fadein"),
                        getUserdataHandler().getPlugin().getConfigHandler().getMessages().getInt("titles.login.options.stay"),
                        getUserdataHandler().getPlugin().getConfigHandler().getMessages().getInt("titles.login.options.fadeout"));

                player.sendMessage(ChatUtil.colorize(getUserdataHandler().getPlugin().getConfigHandler().getMessages().getString("login.cracked.signin")));
            } else {

                // One captcha value, read by player name from the handler's captcha map, fills
                // both title lines and the chat message, so all three show the same code.
                String captcha = getUserdataHandler().getCaptchas().get(player.getName());
                TitleSender.sendTitle(player,
                        getUserdataHandler().getPlugin().getConfigHandler().getMessages().getString("titles.register.top").replace("<captcha>", captcha),
                        getUserdataHandler().getPlugin().getConfigHandler().getMessages().getString("titles.register.bottom").replace("<captcha>", captcha),
                        getUserdataHandler().getPlugin().getConfigHandler().getMessages().getInt("titles.register.options.fadein"),
                        getUserdataHandler().getPlugin().getConfigHandler().getMessages().getInt("titles.register.options.stay"),
                        getUserdataHandler().getPlugin().getConfigHandler().getMessages().getInt("titles.register.options.fadeout"));

                player.sendMessage(ChatUtil.colorize(getUserdataHandler().getPlugin().getConfigHandler().getMessages().getString("login.register.signup").replace("<captcha>", captcha)));

            }

        }

    }

    public UserdataHandler getUserdataHandler() {
        return userdataHandler;
    }

    public Userdata getUserdata() {
        return userdata;
    }

    /**
     * The setters are private, so the handler and userdata are fixed for the life of the task.
     */
    private void setUserdataHandler(UserdataHandler userdataHandler) {
        this.userdataHandler = userdataHandler;
    }

    private void setUserdata(Userdata userdata) {
        this.userdata = userdata;
    }
}
