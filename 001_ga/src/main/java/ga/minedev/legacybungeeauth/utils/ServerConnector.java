package ga.minedev.legacybungeeauth.utils;

import ga.minedev.legacybungeeauth.util.ServerSelector;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class ServerConnector {
    public static void connectToServer(ProxiedPlayer player) {
        ServerInfo serverInfo = ServerSelector.getHubServer();
        // Fall back to the alternative server when no preferred one is available
        if (serverInfo == null) {
            serverInfo = ServerSelector.getHubFallbackServer();
        }
        player.connect(serverInfo);
    }
}
