package ga.minedev.legacybungeeauth.utils;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class ServerConnector {
    public static void connectToServer(ProxiedPlayer player) {
        ServerInfo serverInfo = ServerResolver.getPreferredServer();
        // Fall back to the alternative server when no preferred one is available
        if (serverInfo == null) {
            serverInfo = ServerResolver.getFallbackServer();
        }
        player.connect(serverInfo);
    }
}
