/*
 * Stand-in for the BungeeCord proxy, the host program of 001_ga, which is not served. It is a
 * ProxyServer set as the instance, whose PluginManager is the API's own: plug-in jars in the
 * plugins folder are detected, loaded and enabled as in the real proxy, so bungee.yml, onLoad and
 * onEnable run. Servers come from its settings file; players print what reaches them. Lines on
 * stdin drive it:
 *   join NAME ADDRESS    PreLoginEvent, LoginEvent (after online mode, when asked for) and PostLoginEvent
 *   chat NAME TEXT       ChatEvent, then TEXT starting with "/" as a command unless cancelled
 *   console COMMAND      a console command
 *   quit NAME            PlayerDisconnectEvent
 *   sleep SECONDS        waits, so that scheduled tasks run
 * At the end of input the plug-ins are disabled and the proxy exits.
 */
package bungeeproxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.md_5.bungee.BungeeTitle;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public final class StandInProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("Proxy");
    private final PrintStream out;
    private final File pluginsFolder;
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, Connections.Player> players = new ConcurrentHashMap<>();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final CommandSender console;
    /**
     * This ProxyConfig answers only isLogCommands, with false, and sends every other method to
     * Connections.unsupported, whereas BungeeCord's config gives the values read from its config
     * file.
     */
    private final ProxyConfig config = Connections.implement(ProxyConfig.class, (self, method, args) ->
            "isLogCommands".equals(method.getName()) ? false : Connections.unsupported(method));
    private final ProfileServer profiles;
    private final int profilePort;
    private final PluginManager pluginManager;

    /**
     * Settings: "servers" (names, the first is where a player lands by default), "premium-names"
     * (the profile look-up stand-in's names file, relative to the settings file) and "profile-port".
     */
    public StandInProxy(Path settingsFile, File pluginsFolder, PrintStream out) throws IOException {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(settingsFile)) {
            settings.load(reader);
        }
        for (String name : settings.getProperty("servers", "").split(",")) {
            servers.put(name.trim(), Connections.server(name.trim()));
        }
        String names = settings.getProperty("premium-names");
        this.profiles = names == null ? null : new ProfileServer(settingsFile.toAbsolutePath().resolveSibling(names));
        this.profilePort = Integer.parseInt(settings.getProperty("profile-port", "443"));
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        this.console = Connections.console(out);
        ProxyServer.setInstance(this);
        this.pluginManager = new PluginManager(this);
    }

    public void start() throws Exception {
        if (profiles != null) {
            profiles.start(profilePort);
        }
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /** Reads lines until the end of input, then stops. */
    public void run(Reader input) throws IOException {
        BufferedReader reader = new BufferedReader(input);
        String line;
        while ((line = reader.readLine()) != null) {
            handle(line);
        }
        stop();
    }

    public void handle(String line) {
        if (line.isBlank() || line.trim().startsWith("#")) {
            return;
        }
        String[] words = line.trim().split("\\s+", 3);
        try {
            switch (words[0]) {
                case "join" -> join(words[1], words[2]);
                case "chat" -> chat(words[1], words[2]);
                case "console" -> {
                    String command = line.trim().substring("console".length()).trim();
                    if (!pluginManager.dispatchCommand(console, command)) {
                        console.sendMessage("Command not found: " + command);
                    }
                }
                case "quit" -> player(words[1]).quit("left");
                case "sleep" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                default -> logger.warning("Unknown line: " + line);
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException | IOException exception) {
            logger.warning("Line failed: " + line + ": " + exception);
        }
    }

    private void join(String name, String address) throws IOException {
        Connections.Pending connection = new Connections.Pending(name, new InetSocketAddress(InetAddress.getByName(address), 25565));
        PendingConnection pending = Connections.implement(PendingConnection.class, connection);
        PreLoginEvent preLogin = pluginManager.callEvent(new PreLoginEvent(pending, (result, error) -> { }));
        if (preLogin.isCancelled()) {
            print(name, "kicked: " + Connections.text(new Object[]{preLogin.getReason()}));
            return;
        }
        if (connection.onlineMode) {
            connection.uniqueId = profiles == null ? null : profiles.lookUp(name);
            if (connection.uniqueId == null) {
                print(name, "kicked: Failed to verify username!");
                return;
            }
        } else {
            connection.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }
        LoginEvent login = pluginManager.callEvent(new LoginEvent(pending, (result, error) -> { }));
        if (login.isCancelled()) {
            print(name, "kicked: " + Connections.text(new Object[]{login.getReason()}));
            return;
        }
        Connections.Player player = new Connections.Player(this, connection, pending);
        players.put(name, player);
        print(name, "joined" + (connection.onlineMode ? " in online mode" : "") + " as " + connection.uniqueId);
        ServerInfo target = servers.values().iterator().next();
        PostLoginEvent postLogin = pluginManager.callEvent(new PostLoginEvent(player.self, target, (result, error) -> { }));
        if (player.getServerInfo() == null && player.self.isConnected()) {
            player.self.connect(postLogin.getTarget());
        }
    }

    private void chat(String name, String text) {
        ProxiedPlayer player = player(name).self;
        ChatEvent chat = pluginManager.callEvent(new ChatEvent(player, player.getServer(), text));
        if (chat.isCancelled()) {
            return;
        }
        String message = chat.getMessage();
        if (message.startsWith("/") && pluginManager.dispatchCommand(player, message.substring(1))) {
            return;
        }
        print(name, "passed to server " + player.getServer().getInfo().getName() + ": " + message);
    }

    private Connections.Player player(String name) {
        Connections.Player player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name + " is online");
        }
        return player;
    }

    void disconnected(ProxiedPlayer player) {
        pluginManager.callEvent(new PlayerDisconnectEvent(player));
        players.remove(player.getName());
    }

    void print(String name, String text) {
        out.println("[" + name + "] " + text);
    }

    /**
     * This calls each plug-in's onDisable and cancels its tasks, but it closes no listener and
     * disconnects no player, unlike BungeeCord, whose stop also shuts its listeners and
     * disconnects those online.
     */
    @Override
    public void stop() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
            scheduler.cancel(plugin);
        }
        scheduler.shutdown();
        if (profiles != null) {
            profiles.stop();
        }
    }

    /**
     * The reason is ignored here, whereas BungeeCord uses it as the kick message for the players
     * it disconnects.
     */
    @Override
    public void stop(String reason) {
        stop();
    }

    /**
     * The name is fixed here, where BungeeCord gives "BungeeCord".
     */
    @Override
    public String getName() {
        return "StandInProxy";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    /**
     * This gives back the key itself and ignores args, whereas BungeeCord looks the key up in its
     * message bundle and formats the args into it.
     */
    @Override
    public String getTranslation(String name, Object... args) {
        return name;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        Collection<ProxiedPlayer> online = new ArrayList<>();
        players.values().forEach(player -> online.add(player.self));
        return online;
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        Connections.Player player = players.get(name);
        return player == null ? null : player.self;
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return getPlayers().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    /**
     * This is always empty here, whereas BungeeCord gives the commands disabled in its config.
     */
    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override
    public Title createTitle() {
        return new BungeeTitle();
    }

    /**
     * This throws, as do the reconnect handler, channel registration, constructServerInfo and
     * unsafe methods below, whereas BungeeCord supports each of them.
     */
    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    /**
     * This is empty here, whereas BungeeCord gives the plug-in message channels registered with
     * it.
     */
    @Override
    public Collection<String> getChannels() {
        return Collections.emptyList();
    }

    /**
     * The game and protocol versions are fixed values here, whereas BungeeCord derives them from
     * the protocol versions it supports.
     */
    @Override
    public String getGameVersion() {
        return "1.21";
    }

    @Override
    public int getProtocolVersion() {
        return 767;
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    /**
     * Only players get the message here, whereas BungeeCord's broadcast also sends it to the
     * console.
     */
    @Override
    public void broadcast(String message) {
        getPlayers().forEach(player -> player.sendMessage(message));
    }

    @Override
    public void broadcast(BaseComponent... message) {
        getPlayers().forEach(player -> player.sendMessage(message));
    }

    @Override
    public void broadcast(BaseComponent message) {
        getPlayers().forEach(player -> player.sendMessage(message));
    }

    /**
     * This is a case-sensitive prefix filter, whereas BungeeCord first gives an exact name match
     * alone and otherwise compares prefixes ignoring case.
     */
    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        return getPlayers().stream().filter(player -> player.getName().startsWith(partialName)).toList();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }

    /** Arguments: the settings file and the plugins folder. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s: %5$s%6$s%n");
        StandInProxy proxy = new StandInProxy(Path.of(args[0]), new File(args[1]), System.out);
        proxy.start();
        proxy.run(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.exit(0);
    }
}
