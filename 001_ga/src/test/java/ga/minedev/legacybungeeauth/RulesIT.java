/*
 * Tests the refusal messages of each command and the branches of each config setting through the
 * shared ProxyHarness. A premium player is seeded once before all tests. Each test changes
 * config.yml through configure as it needs, and the config file is restored after every test.
 * Refusals are triggered with commands dispatched directly as the player, or typed on the console
 * when the player is null, and each is matched against the printed message. The checks in a test
 * are ordered so that each case triggers only the refusal being tested.
 */
package ga.minedev.legacybungeeauth;

import static ga.minedev.legacybungeeauth.ProxyHarness.HARNESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: each command's refusals in their order, and the settings' branches. */
class RulesIT {

    /**
     * Shares the proxy and database with JobsIT, so the names and addresses used here differ from
     * those used there.
     */
    private final ProxyHarness h = HARNESS;

    /** A premium record for a name the profile stand-in knows, so it passes online mode. */
    @BeforeAll
    static void premiumPlayer() {
        // The record is stored before the first join, so LoginListener loads it as premium and the
        // player joins in online mode.
        HARNESS.store("PremiumPat", new Document("premium", true));
        HARNESS.type("join PremiumPat 10.2.0.1");
    }

    @BeforeEach
    void mark() {
        h.mark();
    }

    @AfterEach
    void restore() throws Exception {
        // Writes back the config text captured when the harness started and reloads it. Settings
        // changed by one test therefore do not carry over, and the short harness timings stay in
        // force.
        h.restoreConfig();
    }

    private void refused(String player, String commandLine, String message) {
        if (player == null) {
            h.type("console " + commandLine);
            h.expect("\\[console\\] " + message);
        } else {
            // Dispatching the command directly goes past the chat listener, so a command can be
            // tried even for a player whose chat would be cancelled.
            h.command(player, commandLine);
            h.expect("\\[" + player + "\\] message: " + message);
        }
    }

    /** A registered player who came back from another address and has not logged in yet. */
    private void registeredNotLoggedIn(String name, String address) {
        h.register(name, address, "secret");
        h.type("quit " + name);
        // The fixed address differs from the one used at registration, so the session does not
        // resume and the player waits on the auth server.
        h.type("join " + name + " 10.9.9.9");
        h.expect("\\[" + name + "\\] sent to server auth");
    }

    @Test
    void registerRefusals() {
        h.register("Reggie", "10.2.0.2", "secret");
        registeredNotLoggedIn("Ruth", "10.2.0.3");
        h.type("join Rex 10.2.0.4");
        String captcha = h.captcha("Rex");
        // Each later case would pass all the earlier checks, so each refusal is hit in the order
        // the command checks them.
        refused(null, "register a a 1", "Only players can use this command\\.");
        refused("Rex", "register a a", "Usage: /register <password> <password> <captcha>");
        refused("PremiumPat", "register a a 1", "Premium accounts do not need to register\\.");
        refused("Reggie", "register a a 1", "You are already logged in\\.");
        refused("Ruth", "register a a 1", "You are already registered\\.");
        refused("Rex", "register a b " + captcha, "The passwords do not match\\.");
        // Adding x in front of the real captcha makes it wrong while the other arguments stay
        // valid.
        refused("Rex", "reg a a x" + captcha, "Wrong captcha\\.");
        // Rex ends up with either no stored record or one that is not marked as registered.
        assertFalse(h.record("Rex") != null && h.record("Rex").getBoolean("registered"));
    }

    @Test
    void loginRefusals() {
        h.register("Lena", "10.2.0.5", "secret");
        registeredNotLoggedIn("Lou", "10.2.0.6");
        refused(null, "login secret", "Only players can use this command\\.");
        refused("Lou", "login", "Usage: /login <password>");
        refused("PremiumPat", "login secret", "Premium accounts do not need to log in\\.");
        refused("Lena", "l secret", "You are already logged in\\.");
        refused("Lou", "l wrong", "Wrong password\\.");
    }

    @Test
    void changePasswordRefusals() throws Exception {
        h.type("join Nina 10.2.0.7");
        h.register("Carl", "10.2.0.8", "secret");
        registeredNotLoggedIn("Cora", "10.2.0.9");
        refused(null, "changepassword a a", "Only players can use this command\\.");
        refused("Carl", "changepassword a", "Usage: /changepassword <new password> <new password>");
        refused("PremiumPat", "changepassword a a", "Premium accounts have no password\\.");
        // Nina joined but never registered, so the registered check refuses her before the
        // logged-in check is reached.
        refused("Nina", "changepassword a a", "You are not registered\\.");
        refused("Cora", "changepassword a a", "You are not logged in\\.");
        refused("Carl", "changepassword a b", "The passwords do not match\\.");
        // The refused change leaves the hash of the original password in place.
        assertEquals(ProxyHarness.hash("SHA-512", "secret"), h.record("Carl").getString("password"));
    }

    @Test
    void premiumRefusals() {
        h.register("Priya", "10.2.0.10", "secret");
        refused(null, "premium", "Only players can use this command\\.");
        refused("PremiumPat", "premium", "Your account is already premium\\.");
        // Priya is registered and not premium, so the last check refuses her and the stored flag
        // stays false.
        refused("Priya", "premium", "Registered accounts cannot become premium\\.");
        assertFalse(h.record("Priya").getBoolean("premium"));
    }

    @Test
    void authRefusals() throws Exception {
        h.type("join Alan 10.2.0.11");
        h.command("Alan", "auth purge Alan");
        // A player without permission gets this text as the whole message.
        h.expect("\\[Alan\\] message: no_permission");
        refused(null, "auth purge", "Usage: /auth purge <player>");
        refused(null, "auth unregister", "Usage: /auth unregister <player>");
        refused(null, "auth unregister Alan", "That player is not registered\\.");
        // Unregistering a name that is not registered leaves the online player connected.
        assertTrue(h.proxy.getPlayer("Alan").isConnected());
        refused(null, "auth purge Nobody", "That player has no record\\.");
        refused(null, "auth unregister Nobody", "That player is not registered\\.");
        assertNull(h.record("Nobody"));
        // A failed lookup stores nothing in the database or in the cache, because getUserdata
        // caches nothing on a miss.
        assertFalse(h.cachedRecords().containsKey("Nobody"));
    }

    @Test
    void hubRefusals() {
        h.register("Hana", "10.2.0.12", "secret");
        refused(null, "hub", "Only players can use this command\\.");
        refused("Hana", "lobby", "You are already on the hub\\.");
        // Both the hub list and the fallback point to a server the proxy does not know, so no hub
        // can be chosen.
        h.configure(Map.of("servers.hub.servers", List.of("nowhere"), "servers.hub.fallback-server", "nowhere"));
        refused("Hana", "hub", "No hub server is available\\.");
    }

    @Test
    void passwordsAreHashedWithSha512ElseMd5() throws Exception {
        // MD5 hashes are compared in the decimal form that ProxyHarness.hash gives for algorithms
        // other than SHA-512.
        h.configure(Map.of("hash-algorithm.algorithm", "MD5"));
        h.register("Mona", "10.2.0.13", "secret");
        assertEquals(ProxyHarness.hash("MD5", "secret"), h.record("Mona").getString("password"));
        // An algorithm name that is not recognised gives the same MD5 value as naming MD5
        // directly.
        h.configure(Map.of("hash-algorithm.algorithm", "unknown"));
        h.register("Milo", "10.2.0.14", "secret");
        assertEquals(ProxyHarness.hash("MD5", "secret"), h.record("Milo").getString("password"));
        h.register("Mira", "10.2.0.25", "passé1");
        h.type("quit Mira");
        h.type("join Mira 10.9.9.9");
        h.expect("\\[Mira\\] sent to server auth");
        // A password that differs from the stored one only in its last character is still refused.
        refused("Mira", "login passé2", "Wrong password\\.");
    }

    @Test
    void captchaIsDigitsOrLettersAndDigitsOfTheSaltLength() {
        // With STRING and a salt of 12, the captcha is 12 letters and digits. With NUMBERS and a
        // salt of 3, it is 3 digits.
        h.configure(Map.of("captcha.type", "STRING", "captcha.salt", 12));
        h.type("join Sid 10.2.0.15");
        assertTrue(h.captcha("Sid").matches("[0-9a-zA-Z]{12}"));
        h.configure(Map.of("captcha.type", "NUMBERS", "captcha.salt", 3));
        h.type("join Sue 10.2.0.16");
        assertTrue(h.captcha("Sue").matches("[0-9]{3}"));
    }

    @Test
    void balancerPicksARegisteredServerElseTheFallback() {
        // With the list [nowhere, hub], the balancer skips the server the proxy does not know and
        // sends the player to hub.
        h.configure(Map.of("servers.auth.servers", List.of("nowhere", "hub")));
        h.type("join Bea 10.2.0.17");
        h.expect("\\[Bea\\] sent to server hub");
        // When no server in the list exists, the fallback hub is used.
        h.configure(Map.of("servers.auth.servers", List.of("nowhere"), "servers.auth.fallback-server", "hub"));
        h.type("join Ben 10.2.0.18");
        h.expect("\\[Ben\\] sent to server hub");
        // With the balancer off, the fallback auth is used even though the list names hub.
        h.configure(Map.of("servers.auth.balancer", false, "servers.auth.servers", List.of("hub"), "servers.auth.fallback-server", "auth"));
        h.type("join Bo 10.2.0.19");
        h.expect("\\[Bo\\] sent to server auth");
    }

    @Test
    void chatAllowListMatchesExactlyAndAllowChatLetsEverythingPass() {
        h.type("join Ada 10.2.0.20");
        // The allow list is matched exactly, so the upper-case /LOGIN is cancelled while the /l
        // alias gets through to the command.
        h.type("chat Ada /LOGIN x");
        h.expect("\\[Ada\\] message: Please sign up with .*");
        h.type("chat Ada /l x");
        h.expect("\\[Ada\\] message: Wrong password\\.");
        // With allow-chat set to true, plain chat and commands that are not on the list both pass
        // to the auth server.
        h.configure(Map.of("restrictions.allow-chat", true));
        h.type("chat Ada hello");
        h.expect("\\[Ada\\] passed to server auth: hello");
        h.type("chat Ada /spawn");
        h.expect("\\[Ada\\] passed to server auth: /spawn");
    }

    @Test
    void sessionNeedsTheSameAddressTheSettingOnAndTimeLeft() {
        h.register("Tom", "10.2.0.21", "secret");
        h.type("quit Tom");
        // Each of the three rejoins misses one condition: first the address differs, then
        // session.enabled is false, then session.minutes is 0.
        h.type("join Tom 10.2.0.22");
        h.type("quit Tom");
        h.configure(Map.of("session.enabled", false));
        h.type("join Tom 10.2.0.21");
        h.type("quit Tom");
        // With 0 minutes the strict check in seenWithin can never hold, so the last join falls
        // back to the Login reminder title.
        h.configure(Map.of("session.minutes", 0));
        h.type("join Tom 10.2.0.21");
        assertFalse(h.printed("\\[Tom\\] message: Welcome back.*"));
        h.expect("\\[Tom\\] title: Login / .*");
    }

    @Test
    void cacheCleanerEvictsOfflineRecordsOnceTheCacheLapses() throws Exception {
        h.register("Kim", "10.2.0.23", "secret");
        h.register("Kai", "10.2.0.24", "secret");
        h.type("quit Kim");
        // The 1.5 s wait covers at least one run of the 1 s cleaner. Kim stays cached because the
        // default cache.minutes has not run out.
        ProxyHarness.sleep(1500);
        assertTrue(h.cachedRecords().containsKey("Kim"));
        h.configure(Map.of("cache.minutes", 0));
        // After cache.minutes is set to 0, the code polls for up to 5 seconds (50 tries of 100 ms)
        // for the cleaner to evict Kim's offline record.
        for (int tries = 0; tries < 50 && h.cachedRecords().containsKey("Kim"); tries++) {
            ProxyHarness.sleep(100);
        }
        assertFalse(h.cachedRecords().containsKey("Kim"));
        // Kai is still online, so the cleaner leaves his record in the cache.
        assertTrue(h.cachedRecords().containsKey("Kai"));
    }
}
