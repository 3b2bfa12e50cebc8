/*
 * Runs a background thread that repeatedly sweeps the userdata map of a UserdataHandler, removing
 * cached entries of users who are not connected to the proxy. The constructor stores the handler
 * and interval, then starts the thread, which alternates a sweep with a sleep of updateMillis
 * until it is interrupted.
 */
package ga.minedev.legacybungeeauth.userdata.task;

import ga.minedev.legacybungeeauth.userdata.UserdataHandler;
import ga.minedev.legacybungeeauth.userdata.Userdata;

import java.util.Iterator;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class AuthUserCacheCleaner extends Thread {

    private UserdataHandler userdataHandler;
    private long updateMillis;

    public AuthUserCacheCleaner(UserdataHandler userdataHandler, long updateMillis) {
        setUserdataHandler(userdataHandler);
        setUpdateMillis(updateMillis);

        setName("Auth User - Delete Cache");
        // Non-daemon, so this loop keeps the JVM running until the thread is interrupted.
        setDaemon(false);

        // Both fields are assigned before start, so the first sweep already sees the handler and
        // interval.
        start();
    }

    @Override
    public void run() {

        while(true) {
            // An interrupt ends the thread; any other exception is printed and the loop continues,
            // and a failed sweep skips the sleep and retries at once.
            try {
                clearExpiredUsers();

                // Milliseconds: with 60000 a sweep starts about once a minute, plus the time the
                // sweep itself takes.
                sleep(updateMillis);
            } catch (InterruptedException exception) {
                return;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

    }

    private void clearExpiredUsers() {

        Iterator<Userdata> iterator = getUserdataHandler().getUserdataMap().values().iterator();

        while(iterator.hasNext()) {
            Userdata userdata = iterator.next();
            ProxiedPlayer player = ProxyServer.getInstance().getPlayer(userdata.getUniqueId());

            // Entries of offline users are dropped unless logged in or all three cache checks pass
            if(player == null || !player.isConnected()) {
                if(!userdata.isLoggedIn() &&
                        (!userdata.isSessionValid() || !userdata.isCacheFresh() || !userdata.isSessionEnabled())
                ) {
                    // Removing through the values iterator deletes the whole key-value entry from
                    // the backing map.
                    iterator.remove();
                }
            }
        }

    }

    public UserdataHandler getUserdataHandler() {
        return userdataHandler;
    }

    public long getUpdateMillis() {
        return updateMillis;
    }

    private void setUserdataHandler(UserdataHandler userdataHandler) {
        this.userdataHandler = userdataHandler;
    }

    private void setUpdateMillis(long updateMillis) {
        this.updateMillis = updateMillis;
    }

}
