/*
 * Handles the player-only premium command, which switches an unregistered, non-premium account to
 * premium. It reads the player's userdata, refuses with a configured message if the account is
 * already premium or registered, and otherwise looks up the player's name. On a premium result it
 * sets the flag, disconnects the player with a pending-verification message and records the name
 * in the userdata handler's pending set. The userdata is saved whatever the look-up result.
 */
package command;

import ga.minedev.legacybungeeauth.userdata.Userdata;
import ga.minedev.legacybungeeauth.userdata.UserdataHandler;
import ga.minedev.legacybungeeauth.util.uuid.UuidResult;
import ga.minedev.legacybungeeauth.util.uuid.UuidResolver;
import ga.minedev.legacybungeeauth.LegacyBungeeAuth;
import ga.minedev.legacybungeeauth.config.ConfigManager;
import ga.minedev.legacybungeeauth.util.ChatUtil;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class PremiumCommand extends Command {
    private ConfigManager configHandler;
    private UserdataHandler userdataHandler;

    /**
     * Both handlers are copied from the plugin once here and never refreshed afterwards.
     */
    public PremiumCommand(LegacyBungeeAuth legacy) {
        super("premium");
        setConfigHandler(legacy.getConfigHandler());
        setUserdataHandler(legacy.getUserdataHandler());
    }

    @Override
    public void execute(CommandSender sender, String[] strings) {
        // Senders that are not players get the console error and leave before any userdata is
        // read.
        if (!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(ChatUtil.colorize(getConfigHandler().getMessages().getString("validation.error-execute-console")));
            return;
        }

        ProxiedPlayer player = (ProxiedPlayer) sender;

        Userdata userdata = getUserdataHandler().getUserdata(player.getName());

        // The premium check comes first, so an account that is both premium and registered gets
        // the already-premium message.
        if (userdata.isPremium()) {
            player.sendMessage(ChatUtil.colorize(getConfigHandler().getMessages().getString("login.premium.already-premium")));
            return;
        }

        if (userdata.isRegistered()) {
            player.sendMessage(ChatUtil.colorize(getConfigHandler().getMessages().getString("login.premium.is-registered")));
            return;
        }

        // The look-up is reached only after both checks pass, so those players never trigger it.
        UuidResult uuidResult = UuidResolver.lookupUuid(player.getName());

        // Only a name the profile look-up reports as premium is switched. The flag set here is saved
        // only by saveUserdata below.
        if (uuidResult.isPremium()) {
            userdata.setPremium(true);
            player.disconnect(ChatUtil.colorize(getConfigHandler().getMessages().getString("login.premium.pending-verification")));
            getUserdataHandler().getPendingVerification().add(player.getName());
        } else {
            player.sendMessage(ChatUtil.colorize(getConfigHandler().getMessages().getString("login.premium.error-premium")));
        }

        // This save also runs on the error branch, where the userdata was not changed.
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
