/*
 * End-to-end tests of each user-facing feature of the plug-in, driven through the shared
 * ProxyHarness. Each test types proxy input lines such as join, chat and quit, waits for the lines
 * the proxy prints, and checks the MongoDB documents or the plug-in's in-memory record map. All
 * tests share one proxy and one database, so each test uses its own player names and addresses to
 * keep the results of one test out of another.
 */
package ga.minedev.legacybungeeauth;

import static ga.minedev.legacybungeeauth.ProxyHarness.HARNESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** One test per job of the plug-in, as the stand-in proxy runs it. */
class JobsIT {

    /**
     * This is the single harness for the whole run. State left by one test stays in place for
     * later ones.
     */
    private final ProxyHarness h = HARNESS;

    @BeforeEach
    void mark() {
        // Moves the cursor to the end of the output, so expect in this test ignores lines printed
        // by earlier tests.
        h.mark();
    }

    @Test
    void loadWritesTheSettingsAndEnableRegistersTheCommands() {
        // The harness writes config.yml before start, and the plug-in writes lang.yml on load
        // because that file is missing.
        assertTrue(new File(h.dataFolder, "config.yml").isFile());
        assertTrue(new File(h.dataFolder, "lang.yml").isFile());
        // Each command name is a key in the plugin manager's entries, and aliases appear there as
        // separate names.
        Set<String> commands = h.proxy.getPluginManager().getCommands().stream().map(Map.Entry::getKey).collect(Collectors.toSet());
        assertTrue(commands.containsAll(Set.of("login", "l", "register", "reg", "changepassword", "changepass", "premium", "auth", "hub", "lobby")), commands.toString());
    }

    @Test
    void joiningPlayerIsRemindedWithACaptchaOnTheAuthServerAndKickedAfterTheTimeout() {
        // The harness set reminder-seconds to 1 and timeout-seconds to 4, so the reminder title
        // shows up within about a second and the kick about 4 seconds after the join.
        h.type("join Gina 10.1.0.1");
        h.expect("\\[Gina\\] sent to server auth");
        String captcha = h.expect("\\[Gina\\] title: Register / Captcha: (\\d{5}) .*").group(1);
        // The five digits shown in the title must be the same captcha that the sign-up message
        // gives.
        assertEquals(captcha, h.captcha("Gina"));
        h.expect("\\[Gina\\] kicked: You took too long to sign in\\.");
    }

    @Test
    void registerStoresTheHashedPasswordAndSendsToTheHub() throws Exception {
        h.register("Rita", "10.1.0.2", "secret");
        // The mark skips the join and register output, so the next expect can only match the line
        // produced by this chat.
        h.mark();
        h.type("chat Rita hello");
        h.expect("\\[Rita\\] passed to server hub: hello");
        Document record = h.record("Rita");
        assertTrue(record.getBoolean("registered"));
        // The stored value is the 128-digit hex SHA-512 of the password, never the password
        // itself.
        assertEquals(ProxyHarness.hash("SHA-512", "secret"), record.getString("password"));
    }

    @Test
    void loginChecksThePasswordRecordsTheAddressAndSendsToTheHub() {
        h.register("Liam", "10.1.0.3", "secret");
        h.type("quit Liam");
        // Rejoining from a different address keeps SessionListener from resuming the session, so
        // the player must use /login on the auth server.
        h.type("join Liam 10.1.0.30");
        h.expect("\\[Liam\\] sent to server auth");
        h.type("chat Liam /login secret");
        h.expect("\\[Liam\\] title: Welcome / You are signed in .*");
        h.expect("\\[Liam\\] message: You are logged in\\.");
        h.expect("\\[Liam\\] sent to server hub");
        // A successful login stores the address the player used this time.
        assertEquals("10.1.0.30", h.record("Liam").getString("ip"));
    }

    @Test
    void changePasswordStoresTheNewHash() throws Exception {
        // After register, Cleo is still online and logged in, so /changepass is accepted straight
        // away.
        h.register("Cleo", "10.1.0.4", "secret");
        h.type("chat Cleo /changepass better better");
        h.expect("\\[Cleo\\] message: Your password was changed\\.");
        assertEquals(ProxyHarness.hash("SHA-512", "better"), h.record("Cleo").getString("password"));
    }

    @Test
    void premiumNameIsVerifiedThroughOnlineModeAndOtherNamesAreRefused() {
        h.type("join PremiumPia 10.1.0.5");
        h.type("chat PremiumPia /premium");
        h.expect("\\[PremiumPia\\] kicked: Rejoin to verify your premium account\\.");
        // /premium sets the stored premium flag before the kick.
        assertTrue(h.record("PremiumPia").getBoolean("premium"));
        h.type("join PremiumPia 10.1.0.5");
        // On rejoin, LoginListener turns on online mode because the record is premium, and the
        // proxy reports the UUID the player is online under.
        h.expect("\\[PremiumPia\\] joined in online mode as 7c2e4d6f-8a0b-4c1d-9e3f-5a7b9c1d3e5f");
        h.expect("\\[PremiumPia\\] sent to server hub");
        // Purging the online premium player kicks them with the purge message.
        h.type("console auth purge PremiumPia");
        h.expect("\\[PremiumPia\\] kicked: Your account was purged\\.");

        h.type("join Paul 10.1.0.6");
        h.type("chat Paul /premium");
        // The profile lookup does not treat this name as premium, so /premium is refused.
        h.expect("\\[Paul\\] message: This name is not a premium account\\.");
    }

    @Test
    void authCommandShowsHelpPurgesUnregistersAndReloads() {
        h.register("Pete", "10.1.0.7", "secret");
        h.register("Una", "10.1.0.8", "secret");
        h.mark();
        h.type("console auth");
        h.expect("\\[console\\] \\[Auth\\] /auth purge <player>");
        h.type("console auth purge Pete");
        // Purging an online player reports the kick to the console and removes the stored
        // document.
        h.expect("\\[console\\] Pete was online and has been kicked\\.");
        h.expect("\\[Pete\\] kicked: Your account was purged\\.");
        assertNull(h.record("Pete"));
        h.type("console auth unregister Una");
        h.expect("\\[Una\\] kicked: Your account was unregistered\\.");
        assertNull(h.record("Una"));
        // Olga has a stored record but never joined, so the purge finds her only in the database
        // and reports the stored 36-character UUID.
        h.store("Olga", new Document("registered", true));
        h.type("console auth purge Olga");
        h.expect("\\[console\\] Purged [0-9a-f-]{36}\\.");
        assertNull(h.record("Olga"));
        h.type("console auth reload");
        h.expect("\\[console\\] \\[Auth\\] Reloaded Configuration");
    }

    @Test
    void hubCommandSendsALoggedInPlayerToTheHub() {
        h.register("Hugo", "10.1.0.9", "secret");
        // This moves Hugo back to the auth server through the proxy API, so that /hub has
        // somewhere to send him.
        h.proxy.getPlayer("Hugo").connect(h.proxy.getServerInfo("auth"));
        h.mark();
        h.type("chat Hugo /hub");
        h.expect("\\[Hugo\\] message: Sending you to the hub\\.\\.\\.");
        h.expect("\\[Hugo\\] sent to server hub");
    }

    @Test
    void chatOfAPlayerNotSignedInIsCancelledExceptAllowedCommands() {
        h.type("join Chad 10.1.0.10");
        h.type("chat Chad hello");
        // Plain chat from a player who is not signed in is cancelled and answered with the sign-up
        // reminder.
        h.expect("\\[Chad\\] message: Please sign up with /register <password> <password> <captcha>");
        h.type("chat Chad /login nothing");
        // /login is let through to the command, which rejects the password, and the assertion
        // below shows that nothing reached a server.
        h.expect("\\[Chad\\] message: Wrong password\\.");
        assertFalse(h.printed("\\[Chad\\] passed to server.*"));
    }

    @Test
    void returningPlayerFromTheSameAddressResumesTheSession() {
        h.register("Sam", "10.1.0.11", "secret");
        h.type("quit Sam");
        h.mark();
        h.type("join Sam 10.1.0.11");
        // The address is the same and the session is still open, so SessionListener logs Sam in
        // without /login.
        h.expect("\\[Sam\\] message: Welcome back, your session was resumed\\.");
        h.expect("\\[Sam\\] sent to server hub");
    }

    @Test
    void disconnectSetsLastSeenAndDropsUnregisteredRecords() throws Exception {
        h.register("Dora", "10.1.0.12", "secret");
        h.type("join Dan 10.1.0.13");
        h.type("quit Dora");
        h.type("quit Dan");
        // Quitting stores a last-seen time in milliseconds for the registered player.
        assertTrue(h.record("Dora").getLong("last-seen") > 0);
        assertTrue(h.cachedRecords().containsKey("Dora"));
        // The record of an unregistered player is removed from the cache when they quit, while the
        // registered one stays.
        assertFalse(h.cachedRecords().containsKey("Dan"));
    }
}
