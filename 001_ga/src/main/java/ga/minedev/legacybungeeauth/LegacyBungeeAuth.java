package ga.minedev.legacybungeeauth;

import ga.minedev.legacybungeeauth.mongo.MongoHandler;
import ga.minedev.legacybungeeauth.command.CommandHandler;
import ga.minedev.legacybungeeauth.config.ConfigHandler;
import ga.minedev.legacybungeeauth.userdata.UserdataHandler;
import ga.minedev.legacybungeeauth.listener.ListenerHandler;

import java.util.Optional;

import net.md_5.bungee.api.plugin.Plugin;

public class LegacyBungeeAuth extends Plugin {

    /**
     * Stays null until setInstance runs in onLoad; after that it holds an Optional, and
     * getInstance throws IllegalArgumentException when that Optional is empty.
     */
    private static Optional<LegacyBungeeAuth> instance;
    private ConfigHandler configHandler;
    private MongoHandler mongoHandler;
    private UserdataHandler userdataHandler;
    private CommandHandler commandHandler;
    private ListenerHandler listenerHandler;

    /**
     * The config handler is built at load time, so it already exists before any handler created in
     * onEnable.
     */
    @Override
    public void onLoad()
    {
        // Setting the singleton
        setInstance(Optional.of(this));

        // Initialising config handler
        setConfigHandler(new ConfigHandler(this));
    }

    /**
     * Handlers are created in this order; while one is being constructed, the getters for those
     * created after it still return null.
     */
    @Override
    public void onEnable()
    {
        // Initialising mongo handler
        setMongoHandler(new MongoHandler(this));

        // Initialising userdata handler
        setUserdataHandler(new UserdataHandler(this));

        // Initialising command handler
        setCommandHandler(new CommandHandler(this));

        // Initialising listener handler
        setListenerHandler(new ListenerHandler(this));
    }

    @Override
    public void onDisable()
    {
        // Relies on onEnable having set the mongo handler.
        getMongoHandler().onDisable();
    }

    // Singleton
    public static LegacyBungeeAuth getInstance()
    {
        return instance.orElseThrow(() -> new IllegalArgumentException("LegacyBungeeAuth instance is null"));
    }

    // Getters
    public ConfigHandler getConfigHandler()
    {
        return configHandler;
    }

    public MongoHandler getMongoHandler()
    {
        return mongoHandler;
    }

    public UserdataHandler getUserdataHandler()
    {
        return userdataHandler;
    }

    public CommandHandler getCommandHandler()
    {
        return commandHandler;
    }

    public ListenerHandler getListenerHandler()
    {
        return listenerHandler;
    }

    // Setters
    private void setConfigHandler(ConfigHandler configHandler)
    {
        this.configHandler = configHandler;
    }

    private void setMongoHandler(MongoHandler mongoHandler)
    {
        this.mongoHandler = mongoHandler;
    }

    private void setUserdataHandler(UserdataHandler userdataHandler)
    {
        this.userdataHandler = userdataHandler;
    }

    private void setCommandHandler(CommandHandler commandHandler)
    {
        this.commandHandler = commandHandler;
    }

    private void setListenerHandler(ListenerHandler listenerHandler)
    {
        this.listenerHandler = listenerHandler;
    }

    public static void setInstance(Optional<LegacyBungeeAuth> instance)
    {
        LegacyBungeeAuth.instance = instance;
    }
}
