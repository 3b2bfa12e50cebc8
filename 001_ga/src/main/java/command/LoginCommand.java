/*
 * Handles the proxy's /login command (alias /l) for non-premium accounts: it rejects console
 * senders and calls without a password, loads the player's Userdata by name, refuses premium or
 * already logged-in accounts, and compares the hashed argument with the stored hash. On a match it
 * marks the account logged in, records its IP, shows the success title and message, runs
 * LoginUtil.completeLogin, then hands the updated record to the handler to save and cache.
 */
package command;

import ga.minedev.legacybungeeauth.LegacyBungeeAuth;
import ga.minedev.legacybungeeauth.config.ConfigManager;
import ga.minedev.legacybungeeauth.userdata.Userdata;
import ga.minedev.legacybungeeauth.userdata.UserdataHandler;
import ga.minedev.legacybungeeauth.util.LoginUtil;
import ga.minedev.legacybungeeauth.util.Hasher;
import ga.minedev.legacybungeeauth.util.ChatUtil;
import ga.minedev.legacybungeeauth.utils.TitleSender;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class LoginCommand extends Command {

    private UserdataHandler userDataHandler;
    private ConfigManager configHandler;

    public LoginCommand(LegacyBungeeAuth legacy) {
        // Registers the command name "login" with an empty permission string and the single alias
        // "l".
        super("login", "", "l");
        setConfigHandler(legacy.getConfigHandler());
        setUserDataHandler(legacy.getUserdataHandler());
    }

    @Override
    public void execute(CommandSender sender, String[] args) {

        if (!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(ChatUtil.colorize(getConfigHandler().getMessages().getString("validation.error-execute-console")));
            return;
        }

        ProxiedPlayer player = (ProxiedPlayer) sender;

        // Only args[0] is read as the password; any further arguments are ignored.
        if (args.length < 1) {
            sender.sendMessage(ChatUtil.colorize(getConfigHandler().getMessages().getString("commands.users.login.wrong-usage")));
            return;
        }

        Userdata userdata = getUserDataHandler().getUserdata(player.getName());

        // Premium is checked first, so a premium account gets the premium error even when it is
        // already logged in.
        if (userdata.isPremium()) {
            sender.sendMessage(ChatUtil.colorize(getConfigHandler().getMessages().getString("login.cracked.error-premium")));
            return;
        } else if (userdata.isLoggedIn()) {
            sender.sendMessage(ChatUtil.colorize(getConfigHandler().getMessages().getString("login.cracked.already-logged-in")));
            return;
        }

        // The stored password is a hash, so the given one is hashed before comparing
        String userPassword = userdata.getPassword();
        String hashedPassword = Hasher.hash(args[0]);

        if (!(userPassword.equals(hashedPassword))) {
            player.sendMessage(ChatUtil.colorize(getConfigHandler().getMessages().getString("login.cracked.error-password")));
            return;
        }

        // The logged flag and IP change in memory first; they only reach the handler through
        // saveUserdata and cacheUserdata at the end.
        userdata.setLoggedIn(true);
        userdata.setIp(player.getAddress().getAddress().getHostAddress());

        // The title's fade-in, stay and fade-out times are read as integers from the keys under
        // titles.success.options.
        TitleSender.sendTitle(player, getConfigHandler().getMessages().getString("titles.success.top"),
                getConfigHandler().getMessages().getString("titles.success.bottom"), getConfigHandler().getMessages().getInt("titles.success.options.fadein"),
                getConfigHandler().getMessages().getInt("titles.success.options.stay"), getConfigHandler().getMessages().getInt("titles.success.options.fadeout"));
        player.sendMessage(ChatUtil.colorize(getConfigHandler().getMessages().getString("login.cracked.success-login")));
        LoginUtil.completeLogin(player);

        // Saving comes before caching, so the handler gets the record with the logged flag and IP
        // already set.
        getUserDataHandler().saveUserdata(userdata);
        getUserDataHandler().cacheUserdata(userdata);
    }

    public UserdataHandler getUserDataHandler() {
        return userDataHandler;
    }

    private void setConfigHandler(ConfigManager configHandler) {
        this.configHandler = configHandler;
    }

    private void setUserDataHandler(UserdataHandler userDataHandler) {
        this.userDataHandler = userDataHandler;
    }

    public ConfigManager getConfigHandler() {
        return configHandler;
    }

}
