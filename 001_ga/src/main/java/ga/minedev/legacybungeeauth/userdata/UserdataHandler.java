package ga.minedev.legacybungeeauth.userdata;

import ga.minedev.legacybungeeauth.LegacyBungeeAuth;
import ga.minedev.legacybungeeauth.userdata.task.AuthUserCacheCleaner;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.scheduler.ScheduledTask;

/**
 * Keeps the records of players in memory by name, backed by MongoDB, with the per-player
 * captchas, reminder and timeout tasks, sessions and pending premium verifications.
 */
public class UserdataHandler {

    private final LegacyBungeeAuth plugin;
    private final Map<String, Userdata> userdataMap = new ConcurrentHashMap<>();
    private final Map<String, Long> sessionMap = new ConcurrentHashMap<>();
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final Map<String, ScheduledTask> tasks = new ConcurrentHashMap<>();
    private final Map<String, ScheduledTask> loginTasks = new ConcurrentHashMap<>();
    private final Set<String> pendingVerification = ConcurrentHashMap.newKeySet();

    public UserdataHandler(LegacyBungeeAuth plugin) {
        this.plugin = plugin;
        new AuthUserCacheCleaner(this,
                TimeUnit.SECONDS.toMillis(plugin.getConfigHandler().getConfig().getLong("cache.cleaner-seconds")));
    }

    /**
     * The cached record, else the stored one (then cached), else null; a miss caches nothing.
     */
    public Userdata getUserdata(String name) {
        return userdataMap.computeIfAbsent(name, key -> {
            Userdata userdata = new Userdata(key);
            return plugin.getMongoHandler().load(userdata) ? userdata : null;
        });
    }

    public void saveUserdata(Userdata userdata) {
        plugin.getMongoHandler().save(userdata);
    }

    /**
     * Refreshes the cached copy; a record already dropped from memory stays dropped.
     */
    public void cacheUserdata(Userdata userdata) {
        userdataMap.replace(userdata.getName(), userdata);
    }

    public void purge(Userdata userdata) {
        plugin.getMongoHandler().delete(userdata);
        userdataMap.remove(userdata.getName());
    }

    public LegacyBungeeAuth getPlugin() {
        return plugin;
    }

    public Map<String, Userdata> getUserdataMap() {
        return userdataMap;
    }

    public Map<String, Long> getSessionMap() {
        return sessionMap;
    }

    public Map<String, String> getCaptchas() {
        return captchas;
    }

    public Map<String, ScheduledTask> getTasks() {
        return tasks;
    }

    public Map<String, ScheduledTask> getLoginTasks() {
        return loginTasks;
    }

    public Set<String> getPendingVerification() {
        return pendingVerification;
    }
}
