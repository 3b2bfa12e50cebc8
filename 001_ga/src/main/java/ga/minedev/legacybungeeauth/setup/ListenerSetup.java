/*
 * Registers the plugin's join, chat, session, login and disconnect listeners with the BungeeCord
 * plugin manager when constructed, each bound to the given plugin.
 */
package ga.minedev.legacybungeeauth.setup;

import ga.minedev.legacybungeeauth.setup.listeners.JoinListener;
import ga.minedev.legacybungeeauth.setup.listeners.SessionListener;
import ga.minedev.legacybungeeauth.setup.listeners.LoginListener;
import ga.minedev.legacybungeeauth.bungee.listeners.DisconnectListener;
import ga.minedev.legacybungeeauth.listener.chat.ChatListener;
import ga.minedev.legacybungeeauth.LegacyBungeeAuth;

import net.md_5.bungee.api.plugin.Listener;

public class ListenerSetup {

    private LegacyBungeeAuth plugin;

    public ListenerSetup(LegacyBungeeAuth plugin) {
        // Must run before any registration, because registerListener reads the plugin back through
        // getPlugin().
        setPlugin(plugin);

        registerListener(new JoinListener(plugin));
        registerListener(new ChatListener(plugin));
        registerListener(new SessionListener(plugin));
        registerListener(new LoginListener(plugin));
        registerListener(new DisconnectListener(plugin));
    }

    /**
     * Registers the listener under the stored plugin as owner, so the proxy ties it to this
     * plugin.
     */
    private void registerListener(Listener listener) {
        getPlugin()
                .getProxy().getPluginManager()
                .registerListener(getPlugin(),
                        listener);
    }
    public LegacyBungeeAuth getPlugin() {
        return plugin;
    }

    private void setPlugin(LegacyBungeeAuth plugin) {
        this.plugin = plugin;
    }
}
