package ga.minedev.legacybungeeauth.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

public final class UuidUtils {
    /**
     * Get the UUID from the Mojang API.
     *
     * @param name The name to use for the lookup
     * @return The UUID
     * @throws IOException Thrown if the request failed
     */
    public static UUID fromMojang(String name) throws IOException {
        URL url = new URL("https://api.mojang.com/users/profiles/minecraft/" + name);
        URLConnection conn = url.openConnection();
        conn.setDoOutput(true);
        JsonParser parser = new JsonParser();
        try (InputStreamReader reader = new InputStreamReader(conn.getInputStream())) {
            JsonObject jsonObject = parser.parse(reader).getAsJsonObject();
            return UUID.fromString(UuidUtils.addDashes(jsonObject.get("id").getAsString()));
        }
    }

    /**
     * Get the UUID from the CloudProtected API.
     *
     * @param name The name to use for the lookup
     * @return The UUID
     * @throws IOException Thrown if the request failed
     */
    public static UUID fromCloudProtected(String name) throws IOException {
        URL url = new URL("https://mcapi.cloudprotected.net/uuid/" + name);
        URLConnection conn = url.openConnection();
        conn.setDoOutput(true);

        JsonParser parser = new JsonParser();
        try (InputStreamReader reader = new InputStreamReader(conn.getInputStream())) {
            JsonObject asJsonObject = parser.parse(reader).getAsJsonObject();
            JsonArray jsonArray = asJsonObject.getAsJsonArray("result"); // get the result array
            JsonElement jsonElement = jsonArray.get(0); // get the first object

            JsonObject jsonObject = jsonElement.getAsJsonObject();
            return UUID.fromString(UuidUtils.addDashes(jsonObject.get("uuid").getAsString()));
        }
    }

    /**
     * Get the UUID from the MineTools API.
     *
     * @param name The name to use for the lookup
     * @return The UUID
     * @throws IOException Thrown if the request failed
     */
    public static UUID fromMinetools(String name) throws IOException {
        URL url = new URL("https://api.minetools.eu/uuid/" + name);
        URLConnection conn = url.openConnection();
        conn.setDoOutput(true);
        JsonParser parser = new JsonParser();
        try (InputStreamReader reader = new InputStreamReader(conn.getInputStream())) {
            JsonObject jsonObject = parser.parse(reader).getAsJsonObject();
            return UUID.fromString(UuidUtils.addDashes(jsonObject.get("id").getAsString()));
        }
    }

    // Turns an undashed 32-character UUID into the 8-4-4-4-12 dashed form
    public static String addDashes(String part) {
        return part.replaceAll("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
    }

    private UuidUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
