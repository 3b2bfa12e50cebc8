/*
 * Serves as the BungeeCord plugin entry point, where the proxy calls onLoad, then onEnable, then
 * onDisable to build and shut down the plugin's handlers. onLoad publishes the instance through a
 * static Optional and creates the config manager. onEnable then creates the storage, userdata,
 * command and listener handlers, each handed this plugin. Other code reaches them through
 * getInstance and the getters, and onDisable passes shutdown on to the storage handler.
 */
package ga.minedev.legacybungeeauth;

import ga.minedev.legacybungeeauth.storage.MongoStorage;
import ga.minedev.legacybungeeauth.command.HubCommands;
import ga.minedev.legacybungeeauth.config.ConfigManager;
import ga.minedev.legacybungeeauth.userdata.UserdataHandler;
import ga.minedev.legacybungeeauth.setup.ListenerSetup;

import java.util.Optional;

import net.md_5.bungee.api.plugin.Plugin;

public class LegacyBungeeAuth extends Plugin {

    /**
     * Set only through setInstance and holds nothing before onLoad runs, so getInstance is valid
     * only after that.
     */
    private static Optional<LegacyBungeeAuth> instance;
    private ConfigManager configHandler;
    private MongoStorage mongoHandler;
    private UserdataHandler userdataHandler;
    private HubCommands commandHandler;
    private ListenerSetup listenerHandler;

    @Override
    public void onLoad()
    {
        // Setting the singleton
        setInstance(Optional.of(this));

        // Initialising config handler
        setConfigHandler(new ConfigManager(this));
    }

    /**
     * Runs after onLoad, so the config handler already exists here; while each handler below is
     * built, the getters for the later ones still return null.
     */
    @Override
    public void onEnable()
    {
        // Initialising mongo handler
        setMongoHandler(new MongoStorage(this));

        // Initialising userdata handler
        setUserdataHandler(new UserdataHandler(this));

        // Initialising command handler
        setCommandHandler(new HubCommands(this));

        // Initialising listener handler
        setListenerHandler(new ListenerSetup(this));
    }

    @Override
    public void onDisable()
    {
        getMongoHandler().onDisable();
    }

    // Singleton
    public static LegacyBungeeAuth getInstance()
    {
        // An empty Optional, such as one set by setInstance(Optional.empty()), makes this throw
        // IllegalArgumentException instead of returning null.
        return instance.orElseThrow(() -> new IllegalArgumentException("LegacyBungeeAuth instance is null"));
    }

    // Getters
    public ConfigManager getConfigHandler()
    {
        return configHandler;
    }

    public MongoStorage getMongoHandler()
    {
        return mongoHandler;
    }

    public UserdataHandler getUserdataHandler()
    {
        return userdataHandler;
    }

    public HubCommands getCommandHandler()
    {
        return commandHandler;
    }

    public ListenerSetup getListenerHandler()
    {
        return listenerHandler;
    }

    // Setters
    private void setConfigHandler(ConfigManager configHandler)
    {
        this.configHandler = configHandler;
    }

    private void setMongoHandler(MongoStorage mongoHandler)
    {
        this.mongoHandler = mongoHandler;
    }

    private void setUserdataHandler(UserdataHandler userdataHandler)
    {
        this.userdataHandler = userdataHandler;
    }

    private void setCommandHandler(HubCommands commandHandler)
    {
        this.commandHandler = commandHandler;
    }

    private void setListenerHandler(ListenerSetup listenerHandler)
    {
        this.listenerHandler = listenerHandler;
    }

    /**
     * Public, so code outside this class can replace or clear the singleton; getInstance returns
     * whatever was set last.
     */
    public static void setInstance(Optional<LegacyBungeeAuth> instance)
    {
        LegacyBungeeAuth.instance = instance;
    }
}
