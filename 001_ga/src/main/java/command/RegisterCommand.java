/*
 * Runs the proxy's register command, also reachable as "reg". A player who is not premium, not
 * logged in and not yet registered gives a password twice plus a captcha. On success the userdata
 * is marked registered and logged in, the player gets a success title and message,
 * LoginUtil.completeLogin runs, and the record is saved and cached. Each failed check sends one
 * configured message and stops the command. Both handlers are taken from the plugin once, in the
 * constructor.
 */
package command;

import ga.minedev.legacybungeeauth.LegacyBungeeAuth;
import ga.minedev.legacybungeeauth.config.ConfigManager;
import ga.minedev.legacybungeeauth.userdata.Userdata;
import ga.minedev.legacybungeeauth.userdata.UserdataHandler;
import ga.minedev.legacybungeeauth.util.ChatUtil;
import ga.minedev.legacybungeeauth.util.LoginUtil;
import ga.minedev.legacybungeeauth.utils.TitleSender;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class RegisterCommand extends Command {

    private ConfigManager configHandler;
    private UserdataHandler userdataHandler;

    public RegisterCommand(final LegacyBungeeAuth legacy) {
        // Command name "register" with an empty permission string and the single alias "reg".
        super("register", "", "reg");
        this.setConfigHandler(legacy.getConfigHandler());
        this.setUserDataHandler(legacy.getUserdataHandler());
    }

    @Override
    public void execute(final CommandSender sender, final String[] args) {
        // Console senders are turned away before the argument count is checked, so they never see
        // the usage message.
        if (!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(ChatUtil.colorize(this.configHandler.getMessages().getString("validation.error-execute-console")));
            return;
        }
        // Only the first three arguments are read; for "/register a a 123 x" the trailing "x" is
        // ignored.
        if (args.length < 3) {
            sender.sendMessage(ChatUtil.colorize(this.configHandler.getMessages().getString("commands.users.register.wrong-usage")));
            return;
        }
        final ProxiedPlayer player = (ProxiedPlayer) sender;
        final Userdata userdata = this.userdataHandler.getUserdata(player.getName());
        // The checks run in this order: premium, logged in, registered. A premium player is
        // rejected here even if also registered.
        if (userdata.isPremium()) {
            sender.sendMessage(ChatUtil.colorize(this.configHandler.getMessages().getString("login.register.error-premium")));
            return;
        }
        if (userdata.isLoggedIn()) {
            sender.sendMessage(ChatUtil.colorize(this.configHandler.getMessages().getString("login.register.already-logged-in")));
            return;
        }
        if (userdata.isRegistered()) {
            sender.sendMessage(ChatUtil.colorize(this.configHandler.getMessages().getString("login.register.already-register")));
            return;
        }
        final String passwordOne = args[0];
        final String passwordTwo = args[1];
        // The comparison is exact and case-sensitive, so "Pass" and "pass" count as a mismatch.
        if (!passwordOne.equals(passwordTwo)) {
            sender.sendMessage(ChatUtil.colorize(this.configHandler.getMessages().getString("login.register.error-password")));
            return;
        }
        final String captcha = args[2];
        // Calling equals on the typed captcha means a null stored captcha fails the check instead
        // of throwing.
        if (!captcha.equals(this.userdataHandler.getCaptchas().get(player.getName()))) {
            player.sendMessage(ChatUtil.colorize(this.configHandler.getMessages().getString("login.register.error-captcha")));
            return;
        }
        // The state flags are set before the title and completeLogin, so later steps see a
        // registered, logged-in record.
        userdata.setPassword(passwordOne);
        userdata.setRegistered(true);
        userdata.setLoggedIn(true);
        userdata.setIp(player.getAddress().getAddress().getHostAddress());
        TitleSender.sendTitle(
                player,
                this.configHandler.getMessages().getString("titles.success.top"),
                this.configHandler.getMessages().getString("titles.success.bottom"),
                this.configHandler.getMessages().getInt("titles.success.options.fadein"),
                this.configHandler.getMessages().getInt("titles.success.options.stay"),
                this.configHandler.getMessages().getInt("titles.success.options.fadeout")
        );
        player.sendMessage(ChatUtil.colorize(this.configHandler.getMessages().getString("login.register.success")));
        LoginUtil.completeLogin(player);
        // The record is saved only after the login has completed, and then cached.
        this.userdataHandler.saveUserdata(userdata);
        this.userdataHandler.cacheUserdata(userdata);
    }

    public ConfigManager getConfigHandler() {
        return configHandler;
    }

    public UserdataHandler getUserDataHandler() {
        return userdataHandler;
    }

    /**
     * Private setters, called only from the constructor, so the handlers do not change after
     * construction.
     */
    private void setConfigHandler(final ConfigManager configHandler) {
        this.configHandler = configHandler;
    }

    private void setUserDataHandler(final UserdataHandler userdataHandler) {
        this.userdataHandler = userdataHandler;
    }

}
