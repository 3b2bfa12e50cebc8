package command;

import ga.minedev.legacybungeeauth.LegacyBungeeAuth;
import ga.minedev.legacybungeeauth.config.ConfigHandler;
import ga.minedev.legacybungeeauth.userdata.UserData;
import ga.minedev.legacybungeeauth.userdata.UserDataHandler;
import ga.minedev.legacybungeeauth.utils.EventUtil;
import ga.minedev.legacybungeeauth.utils.HashUtil;
import ga.minedev.legacybungeeauth.utils.TextBuilder;
import ga.minedev.legacybungeeauth.utils.TitleUtil;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class LoginCommand extends Command {

    private UserDataHandler userDataHandler;
    private ConfigHandler configHandler;

    public LoginCommand(LegacyBungeeAuth legacy) {
        // Registers /login with the alias /l and an empty permission string.
        super("login", "", "l");
        setConfigHandler(legacy.getConfig());
        setUserDataHandler(legacy.getUserDataHandler());
    }

    @Override
    public void execute(CommandSender sender, String[] args) {

        // Runs before the argument check, so the console gets the console error even when no
        // password is given.
        if (!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(TextBuilder.create(getConfigHandler().getMessages().getString("validation.error-execute-console")));
            return;
        }

        ProxiedPlayer player = (ProxiedPlayer) sender;

        // Only args[0] is used as the password; any further arguments are ignored.
        if (args.length < 1) {
            sender.sendMessage(TextBuilder.create(getConfigHandler().getMessages().getString("commands.users.login.wrong-usage")));
            return;
        }

        UserData userdata = getUserDataHandler().get(player.getName());

        // Premium accounts are turned away before the logged-in check, so a premium player gets
        // the premium message even when already logged in.
        if (userdata.isPremium()) {
            sender.sendMessage(TextBuilder.create(getConfigHandler().getMessages().getString("login.cracked.error-premium")));
            return;
        } else if (userdata.isLogged()) {
            sender.sendMessage(TextBuilder.create(getConfigHandler().getMessages().getString("login.cracked.already-logged-in")));
            return;
        }

        // The stored password is a hash, so the given one is hashed before comparing
        String userPassword = userdata.getPassword();
        String oldPassword = HashUtil.hash(args[0]);

        if (!(userPassword.equals(oldPassword))) {
            player.sendMessage(TextBuilder.create(getConfigHandler().getMessages().getString("login.cracked.error-password")));
            return;
        }

        // The logged flag and IP change in memory first; they only reach the handler through save
        // and update at the end.
        userdata.setLogged(true);
        userdata.setIp(player.getAddress().getAddress().getHostAddress());

        TitleUtil.title(player, getConfigHandler().getMessages().getString("titles.success.top"),
                getConfigHandler().getMessages().getString("titles.success.bottom"), getConfigHandler().getMessages().getInt("titles.success.options.fadein"),
                getConfigHandler().getMessages().getInt("titles.success.options.stay"), getConfigHandler().getMessages().getInt("titles.success.options.fadeout"));
        player.sendMessage(TextBuilder.create(getConfigHandler().getMessages().getString("login.cracked.success-login")));
        // Fires after the success title and message but before the user data is saved.
        EventUtil.sendEvent(player);

        getUserDataHandler().save(userdata);
        getUserDataHandler().update(userdata);
    }

    public UserDataHandler getUserDataHandler() {
        return userDataHandler;
    }

    private void setConfigHandler(ConfigHandler configHandler) {
        this.configHandler = configHandler;
    }

    private void setUserDataHandler(UserDataHandler userDataHandler) {
        this.userDataHandler = userDataHandler;
    }

    public ConfigHandler getConfigHandler() {
        return configHandler;
    }

}
