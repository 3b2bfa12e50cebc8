/*
 * Holds one player's stored fields plus a logged-in flag that exists only in memory. getData and
 * fromDocument convert the stored fields to and from a BSON document with the keys uuid, password,
 * ip, registered, premium and last-seen. The session and cache checks compare lastSeen with a
 * number of minutes read from the plug-in's config on every call, so a reload changes them for
 * records that are already loaded.
 */
package ga.minedev.legacybungeeauth.userdata;

import ga.minedev.legacybungeeauth.LegacyBungeeAuth;
import ga.minedev.legacybungeeauth.storage.Savable;
import ga.minedev.legacybungeeauth.util.Hasher;
import ga.minedev.legacybungeeauth.util.uuid.UuidResolver;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.config.Configuration;

import org.bson.Document;

/**
 * One player's record, stored in the "users" collection under the player's name. The logged-in
 * flag lives in memory only.
 */
public class Userdata implements Savable<Userdata> {

    private final String name;
    /**
     * This starts as the offline UUID derived from the name. LoginListener replaces it with the
     * online UUID once the player passes online mode.
     */
    private String uuid;
    private String password = "";
    private String ip = "";
    private boolean registered;
    private boolean premium;
    /**
     * Not written by getData, so every record read back from the database starts logged out.
     */
    private boolean loggedIn;
    /**
     * Epoch milliseconds. It stays 0 until set, which makes seenWithin treat the player as seen
     * long ago.
     */
    private long lastSeen;

    public Userdata(String name) {
        this.name = name;
        this.uuid = UuidResolver.getOfflineUuid(name).toString();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCollectionName() {
        return "users";
    }

    @Override
    public Document getData() {
        return new Document("uuid", uuid)
                .append("password", password)
                .append("ip", ip)
                .append("registered", registered)
                .append("premium", premium)
                .append("last-seen", lastSeen);
    }

    @Override
    public Userdata fromDocument(Document document) {
        // This overwrites the fields of this instance and returns it. The name is not read from
        // the document, so the record keeps the name it was built with.
        uuid = document.getString("uuid");
        password = document.getString("password");
        ip = document.getString("ip");
        // A missing boolean reads as false and a missing last-seen reads as 0.
        registered = document.getBoolean("registered", false);
        premium = document.getBoolean("premium", false);
        lastSeen = document.get("last-seen", 0L);
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public UUID getUniqueId() {
        // UUID.fromString throws IllegalArgumentException when the stored string is not in the
        // standard UUID form.
        return UUID.fromString(uuid);
    }

    public String getPassword() {
        return password;
    }

    /**
     * Stores the hash of the given password, never the password itself.
     */
    public void setPassword(String password) {
        // After this call, getPassword returns the hash and not the text that was passed in.
        this.password = Hasher.hash(password);
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /**
     * Premium players are verified by the proxy's online mode, so they skip the login.
     */
    public boolean isLoginSkipped() {
        return premium;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public boolean isSessionEnabled() {
        // This is read from the config on each call, so it follows the current config file.
        return getConfig().getBoolean("session.enabled");
    }

    public boolean isSessionValid() {
        return seenWithin("session.minutes");
    }

    public boolean isCacheFresh() {
        return seenWithin("cache.minutes");
    }

    /** Whether the player was last seen within the minutes the setting at path gives. */
    private boolean seenWithin(String path) {
        // The comparison is strict. If the player was last seen 30 s ago and the setting is 1
        // minute, then 30000 < 60000 holds. With a setting of 0, 30000 < 0 fails, so 0 turns the
        // check off.
        return System.currentTimeMillis() - lastSeen < TimeUnit.MINUTES.toMillis(getConfig().getLong(path));
    }

    private static Configuration getConfig() {
        return LegacyBungeeAuth.getInstance().getConfigHandler().getConfig();
    }
}
