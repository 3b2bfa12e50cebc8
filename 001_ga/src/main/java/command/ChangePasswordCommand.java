/*
 * Lets a player change their account password through the proxy command "changepassword", also
 * reachable as "changepass". The constructor takes the config and userdata handlers from the
 * plugin instance, and execute uses them for every message and record lookup. execute runs a chain
 * of guard checks, each sending a configured, colorized message and returning early on failure.
 * The stored userdata is changed and saved only when every check passes.
 */
package command;

import ga.minedev.legacybungeeauth.LegacyBungeeAuth;
import ga.minedev.legacybungeeauth.config.ConfigManager;
import ga.minedev.legacybungeeauth.userdata.Userdata;
import ga.minedev.legacybungeeauth.userdata.UserdataHandler;
import ga.minedev.legacybungeeauth.util.ChatUtil;
import ga.minedev.legacybungeeauth.utils.TitleSender;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ChangePasswordCommand extends Command{

    private ConfigManager configHandler;
    private UserdataHandler userdataHandler;

    public ChangePasswordCommand(LegacyBungeeAuth legacy){
        // Registers the command name with an empty permission string and "changepass" as its
        // alias.
        super("changepassword", "", "changepass");
        setConfigHandler(legacy.getConfigHandler());
        setUserdataHandler(legacy.getUserdataHandler());
    }
    @Override
    public void execute(CommandSender sender, String[] args) {
        // Check if sender is Player
        if(!(sender instanceof ProxiedPlayer)){
            sender.sendMessage(ChatUtil.colorize(getConfigHandler().getMessages().getString("validation.error-execute-console")));
            return;
        }
        // Check if command has enough args (!!! INCOMPLETE COMMAND ARGS !!!)
        if(args.length < 2){
            sender.sendMessage(ChatUtil.colorize(getConfigHandler().getMessages().getString("commands.users.changepassword.wrong-usage")));
            return;
        }
        ProxiedPlayer player = (ProxiedPlayer) sender;
        // The record is looked up by the player's name, after the console check has made the cast
        // safe to perform.
        Userdata userdata = userdataHandler.getUserdata(player.getName());
        // Check if premium player executes this command
        if(userdata.isPremium()){
            sender.sendMessage(ChatUtil.colorize(getConfigHandler().getMessages().getString("commands.users.changepassword.error-premium")));
            return;
        }
        // Check if user is not registered
        if(!userdata.isRegistered()){
            sender.sendMessage(ChatUtil.colorize(getConfigHandler().getMessages().getString("commands.users.changepassword.error-not-registered")));
            return;
        }
        // Check if user is not logged in
        if(!userdata.isLoggedIn()){
            sender.sendMessage(ChatUtil.colorize(getConfigHandler().getMessages().getString("commands.users.changepassword.error-logged-in")));
            return;
        }
        String passwordOne = args[0];
        String passwordTwo = args[1];
        // The comparison is case-sensitive, so "Abc" and "abc" are treated as a mismatch.
        if(!passwordOne.equals(passwordTwo)){
            sender.sendMessage(ChatUtil.colorize(getConfigHandler().getMessages().getString("commands.users.changepassword.error-password")));
            return;
        }
        userdata.setPassword(passwordOne);
        // Records the address of the current connection alongside the new password.
        userdata.setIp(player.getAddress().getAddress().getHostAddress());
        TitleSender.sendTitle(player,
                getConfigHandler().getMessages().getString("titles.changepassword.top"),
                getConfigHandler().getMessages().getString("titles.changepassword.bottom"),
                getConfigHandler().getMessages().getInt("titles.changepassword.options.fadein"),
                getConfigHandler().getMessages().getInt("titles.changepassword.options.stay"),
                getConfigHandler().getMessages().getInt("titles.changepassword.options.fadeout"));
        player.sendMessage(ChatUtil.colorize(getConfigHandler().getMessages().getString("commands.users.changepassword.success")));
        // Saving comes last, after the title and success message; every earlier return leaves the
        // userdata unchanged and unsaved.
        getUserdataHandler().saveUserdata(userdata);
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
