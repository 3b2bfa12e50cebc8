package command;

import ga.minedev.legacybungeeauth.Database.UserData;
import ga.minedev.legacybungeeauth.Database.UserDataHandler;
import ga.minedev.legacybungeeauth.Database.mojang.MojangCache;
import ga.minedev.legacybungeeauth.Database.mojang.MojangCacheHandler;
import ga.minedev.legacybungeeauth.LegacyBungeeAuth;
import ga.minedev.legacybungeeauth.config.Config;
import ga.minedev.legacybungeeauth.utils.Messages;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

/**
 * Handles /premium, letting a player with no registration switch their name to premium.
 */
public class PremiumCommand extends Command {
    private Config configHandler;
    private UserDataHandler userdataHandler;

    public PremiumCommand(LegacyBungeeAuth legacy) {
        super("premium");
        setConfigHandler(legacy.getConfigHandler());
        setUserdataHandler(legacy.getUserdataHandler());
    }

    @Override
    public void execute(CommandSender sender, String[] strings) {
        // Console and other non-player senders have no player name to look up, so they are
        // refused.
        if (!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(Messages.color(getConfigHandler().getLang().getString("validation.error-execute-console")));
            return;
        }

        ProxiedPlayer player = (ProxiedPlayer) sender;

        UserData userdata = getUserdataHandler().getUserData(player.getName());

        if (userdata.isPremium()) {
            player.sendMessage(Messages.color(getConfigHandler().getLang().getString("login.premium.already-premium")));
            return;
        }

        // Registered accounts are refused, so a name that already has a password cannot be
        // switched to premium.
        if (userdata.isRegistered()) {
            player.sendMessage(Messages.color(getConfigHandler().getLang().getString("login.premium.is-registered")));
            return;
        }

        MojangCache mojangCache = MojangCacheHandler.getMojangCache(player.getName());

        // Only a name the Mojang cache reports as premium is switched. The flag set here is saved
        // only by updateUserData below.
        if (mojangCache.isPremium()) {
            userdata.setPremium(true);
            player.disconnect(Messages.color(getConfigHandler().getLang().getString("login.premium.pending-verification")));
            // Entries are keyed by player name, not UUID.
            getUserdataHandler().getPendingVerification().add(player.getName());
        } else {
            player.sendMessage(Messages.color(getConfigHandler().getLang().getString("login.premium.error-premium")));
        }

        // Runs on both branches. On the non-premium path the record is written back unchanged.
        getUserdataHandler().updateUserData(userdata);
    }

    public Config getConfigHandler() {
        return configHandler;
    }

    public UserDataHandler getUserdataHandler() {
        return userdataHandler;
    }

    private void setConfigHandler(Config configHandler) {
        this.configHandler = configHandler;
    }

    private void setUserdataHandler(UserDataHandler userdataHandler) {
        this.userdataHandler = userdataHandler;
    }
}
