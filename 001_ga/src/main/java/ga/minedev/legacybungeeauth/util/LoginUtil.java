package ga.minedev.legacybungeeauth.util;

import ga.minedev.legacybungeeauth.utils.ServerConnector;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public final class LoginUtil {

    /**
     * Sends a player who has just signed in on to the hub.
     */
    public static void completeLogin(ProxiedPlayer player) {
        ServerConnector.connectToServer(player);
    }

    private LoginUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
