/*
 * Turns a player name into a UUID, either through an online lookup service chosen by the config
 * key "minecraft-request-api.current-api" or as the offline-mode UUID built from the name.
 * lookupUuid wraps getUuid and records in the result whether the online lookup gave a UUID; any
 * failure falls back to the offline UUID.
 */
package ga.minedev.legacybungeeauth.util.uuid;

import ga.minedev.legacybungeeauth.config.ConfigManager;
import ga.minedev.legacybungeeauth.util.UuidUtils;
import ga.minedev.legacybungeeauth.LegacyBungeeAuth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Utility class for resolving UUIDs
 *
 */
public final class UuidResolver
{

    public static UUID getUuid(String name) throws IOException {
        ConfigManager configHandler = LegacyBungeeAuth.getInstance().getConfigHandler();

        // A missing key gives a null string here, and switching on null throws
        // NullPointerException, which lookupUuid catches like any other failure.
        switch (configHandler.getConfig().getString("minecraft-request-api.current-api")){
            case "MOJANG":
                return UuidUtils.fromMojang(name);
            case "CLOUD_PROTECTED":
                return UuidUtils.fromCloudProtected(name);
            case "MINE_TOOLS":
                return UuidUtils.fromMinetools(name);
            default:
                throw new IllegalArgumentException("Could not get the uuid of an api that is shutdown!");
        }
    }

    /**
     * Get the offline mode UUID for the given name
     *
     * @param name Name
     * @return UUID
     */
    public static UUID getOfflineUuid(String name)
    {
        // Builds a name-based MD5 (version 3) UUID, so the same name always yields the same UUID.
        return UUID.nameUUIDFromBytes( ( "OfflinePlayer:" + name ).getBytes( StandardCharsets.UTF_8 ) );
    }

    public static UuidResult lookupUuid(String name)
    {
        // Set up front so that a null from getUuid leaves the offline UUID with the flag false.
        UuidResult uuidResult = new UuidResult( getOfflineUuid( name ), name, false );
        try
        {
            UUID requested = getUuid( name );
            if ( requested != null )
            {
                uuidResult = new UuidResult( requested, name, true );
            }
        } catch (Exception ex)
        {
            // The lookup failed, fall back to the offline mode UUID
            uuidResult = new UuidResult( getOfflineUuid( name ), name, false );
        }

        return uuidResult;
    }

    /**
     * Dummy constructor
     */
    private UuidResolver()
    {
        // Also stops instantiation through reflection.
        throw new UnsupportedOperationException( "This is a utility class and cannot be instantiated" );
    }
}
