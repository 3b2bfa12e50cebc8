/*
 * Part of the stand-in for the BungeeCord proxy (a host program, not served): servers, the console,
 * pending connections and players, made as dynamic implementations of the API's interfaces that
 * answer the calls the proxy and the plug-in make and print what reaches a player.
 */
package bungeeproxy;

import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.UUID;


import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;

final class Connections {

    private Connections() {
    }

    static <T> T implement(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(Connections.class.getClassLoader(), new Class<?>[]{type},
                (self, method, args) -> switch (method.getName()) {
                    case "equals" -> self == args[0];
                    case "hashCode" -> System.identityHashCode(self);
                    default -> handler.invoke(self, method, args);
                }));
    }

    /**
     * Any method not listed in a handler ends here and throws, whereas the real proxy's objects
     * implement their whole interface.
     */
    static Object unsupported(Method method) {
        throw new UnsupportedOperationException("The stand-in proxy does not offer " + method);
    }

    /** A message given as text or components, as plain text without colour codes. */
    static String text(Object[] args) {
        StringBuilder text = new StringBuilder();
        for (Object arg : args) {
            if (arg instanceof BaseComponent[] components) {
                text.append(TextComponent.toPlainText(components));
            } else if (arg instanceof BaseComponent component) {
                text.append(component.toPlainText());
            } else if (arg instanceof Object[] lines) {
                text.append(String.join("\n", (String[]) lines));
            } else {
                text.append(arg);
            }
        }
        return ChatColor.stripColor(text.toString());
    }

    static ServerInfo server(String name) {
        // The port is always 25565 and the address unresolved, unlike BungeeCord, where a server's
        // address comes from its configuration.
        InetSocketAddress address = InetSocketAddress.createUnresolved(name, 25565);
        return implement(ServerInfo.class, (self, method, args) -> switch (method.getName()) {
            case "getName", "toString" -> name;
            case "getAddress", "getSocketAddress" -> address;
            default -> unsupported(method);
        });
    }

    static CommandSender console(PrintStream out) {
        return implement(CommandSender.class, (self, method, args) -> switch (method.getName()) {
            case "getName", "toString" -> "CONSOLE";
            case "sendMessage", "sendMessages" -> {
                out.println("[console] " + text(args));
                yield null;
            }
            case "hasPermission" -> true;
            case "getPermissions", "getGroups" -> Collections.emptyList();
            default -> unsupported(method);
        });
    }

    /** A connection between its handshake and its login: its name, address, UUID and online mode. */
    static final class Pending implements InvocationHandler {
        final String name;
        final InetSocketAddress address;
        UUID uniqueId;
        boolean onlineMode;

        Pending(String name, InetSocketAddress address) {
            this.name = name;
            this.address = address;
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) {
            return switch (method.getName()) {
                case "getName", "toString" -> name;
                case "getAddress", "getSocketAddress" -> address;
                case "getUniqueId" -> uniqueId;
                case "getUUID" -> uniqueId == null ? null : uniqueId.toString().replace("-", "");
                case "isOnlineMode" -> onlineMode;
                case "setOnlineMode" -> {
                    onlineMode = (Boolean) args[0];
                    yield null;
                }
                // A pending connection here always reports itself connected, whereas BungeeCord's
                // reflects its channel.
                case "isConnected" -> true;
                default -> unsupported(method);
            };
        }
    }

    /** An online player: what reaches it is printed as "[name] ...". */
    static final class Player implements InvocationHandler {
        final ProxiedPlayer self = implement(ProxiedPlayer.class, this);
        private final StandInProxy proxy;
        private final PendingConnection pending;
        private final Pending connection;
        private ServerInfo server;
        private boolean connected = true;

        Player(StandInProxy proxy, Pending connection, PendingConnection pending) {
            this.proxy = proxy;
            this.connection = connection;
            this.pending = pending;
        }

        ServerInfo getServerInfo() {
            return server;
        }

        /** The player leaves: PlayerDisconnectEvent follows, as after a kick. */
        void quit(String reason) {
            if (connected) {
                connected = false;
                proxy.print(connection.name, reason);
                proxy.disconnected(self);
            }
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) {
            return switch (method.getName()) {
                case "getName", "getDisplayName", "toString" -> connection.name;
                case "getUniqueId" -> connection.uniqueId;
                case "getUUID" -> connection.uniqueId.toString();
                case "getAddress", "getSocketAddress" -> connection.address;
                case "getPendingConnection" -> pending;
                case "isConnected" -> connected;
                // Players here never have a permission, whereas BungeeCord answers from the
                // permissions it has configured.
                case "hasPermission" -> false;
                case "getPermissions", "getGroups" -> Collections.emptyList();
                case "getServer" -> server == null ? null : implement(Server.class, (s, m, a) -> switch (m.getName()) {
                    case "getInfo" -> server;
                    case "getAddress", "getSocketAddress" -> server.getSocketAddress();
                    case "isConnected" -> connected;
                    default -> unsupported(m);
                });
                case "connect" -> {
                    // connect here only records the server and prints; it opens no connection and
                    // fires no ServerConnectEvent, unlike BungeeCord.
                    server = (ServerInfo) args[0];
                    proxy.print(connection.name, "sent to server " + server.getName());
                    yield null;
                }
                case "sendMessage", "sendMessages" -> {
                    proxy.print(connection.name, "message: " + text(args));
                    yield null;
                }
                case "sendTitle" -> {
                    proxy.print(connection.name, "title: " + ChatColor.stripColor(String.valueOf(args[0])));
                    yield null;
                }
                case "disconnect" -> {
                    quit("kicked: " + text(args));
                    yield null;
                }
                default -> unsupported(method);
            };
        }
    }
}
