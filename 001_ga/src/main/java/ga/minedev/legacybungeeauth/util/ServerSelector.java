/*
 * Chooses the backend server for a player in either the auth or the hub group, based on the plugin
 * config. When a group's balancer flag is on, each name in its server list is looked up on the
 * proxy, and one found name is picked at random. When the flag is off, or no listed name is
 * registered, the group's fallback-server entry is looked up instead. Each call reads the config
 * again and keeps no state of its own.
 */
package ga.minedev.legacybungeeauth.util;

import ga.minedev.legacybungeeauth.config.ConfigManager;
import ga.minedev.legacybungeeauth.LegacyBungeeAuth;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;

public final class ServerSelector {

  public static ServerInfo getAuthServer() {
    final ConfigManager configHandler = LegacyBungeeAuth.getInstance().getConfigHandler();
    if (configHandler.getConfig().getBoolean("servers.auth.balancer")) {
      // Picks a random configured server that is registered on the proxy
      final List<String> online = new ArrayList<>();
      for (String server : configHandler.getConfig().getStringList("servers.auth.servers")) {
        final ServerInfo serverInfo = ProxyServer.getInstance().getServerInfo(server);
        // Names with no matching proxy server are skipped, so a misspelled or removed entry is
        // never chosen.
        if (serverInfo == null) {
          continue;
        }
        online.add(server);
      }
      // An empty or fully unregistered list sends selection to the single fallback-server entry.
      if (online.isEmpty()) {
        return getAuthFallbackServer();
      }
      // nextInt(size) returns 0 to size-1, so with three registered names it picks index 0, 1 or 2
      // with equal chance.
      return ProxyServer.getInstance().getServerInfo(online.get(ThreadLocalRandom.current().nextInt(online.size())));
    }
    return getAuthFallbackServer();
  }

  public static ServerInfo getHubServer() {
    final ConfigManager configHandler = LegacyBungeeAuth.getInstance().getConfigHandler();
    if (configHandler.getConfig().getBoolean("servers.hub.balancer")) {
      // Picks a random configured server that is registered on the proxy
      final List<String> online = new ArrayList<>();
      for (String server : configHandler.getConfig().getStringList("servers.hub.servers")) {
        final ServerInfo serverInfo = ProxyServer.getInstance().getServerInfo(server);
        if (serverInfo == null) {
          continue;
        }
        online.add(server);
      }
      // The hub group uses the same fallback rule as the auth group when none of its servers is
      // registered.
      if (online.isEmpty()) {
        return getHubFallbackServer();
      }
      return ProxyServer.getInstance().getServerInfo(online.get(ThreadLocalRandom.current().nextInt(online.size())));
    }
    return getHubFallbackServer();
  }

  public static ServerInfo getAuthFallbackServer() {
    final ConfigManager configHandler = LegacyBungeeAuth.getInstance().getConfigHandler();
    // The proxy's lookup result is returned as is, with no check that the name is registered.
    return ProxyServer.getInstance().getServerInfo(configHandler.getConfig().getString("servers.auth.fallback-server"));
  }

  public static ServerInfo getHubFallbackServer() {
    final ConfigManager configHandler = LegacyBungeeAuth.getInstance().getConfigHandler();
    return ProxyServer.getInstance().getServerInfo(configHandler.getConfig().getString("servers.hub.fallback-server"));
  }

  private ServerSelector() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
