/*
 * Starts, once per test run, an in-process MongoDB server and a proxy that loads the packaged
 * plug-in jar from a temporary plugins folder. The config is pre-written with short timings and
 * the database address. Everything the proxy prints is split into lines and stored in a shared
 * list. Tests drive the proxy by typing input lines and read the output through a cursor: mark
 * moves the cursor to the end, expect waits for a matching line and moves the cursor past it, and
 * printed checks the lines since the cursor. Other methods read or seed the users collection
 * directly and change config.yml through /auth reload.
 */
package ga.minedev.legacybungeeauth;

import static org.junit.jupiter.api.Assertions.fail;

import bungeeproxy.StandInProxy;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import de.bwaldvogel.mongo.MongoServer;
import mongoserver.MongoReplacement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.bson.Document;

/**
 * The packaged plug-in, loaded by the stand-in proxy from a plugins folder against an in-process
 * MongoDB replacement, with what the proxy prints collected line by line. One per test run.
 */
final class ProxyHarness {

    /**
     * Built once when the class is first used, so every test class that refers to it shares the
     * same proxy and database.
     */
    static final ProxyHarness HARNESS = new ProxyHarness();

    final StandInProxy proxy;
    final File dataFolder;
    final MongoCollection<Document> users;
    /**
     * Synchronized because lines arrive on the proxy's threads while tests read them. expect and
     * printed also lock the list while they iterate.
     */
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final String defaultConfig;
    /**
     * Index of the first line that expect and printed look at. It only moves forward, through mark
     * or a successful expect.
     */
    private int cursor;

    private ProxyHarness() {
        try {
            // The port is read back from the server's local address rather than fixed, both for
            // the config and for the client.
            MongoServer mongo = MongoReplacement.start(0);
            Path plugins = Files.createTempDirectory("plugins");
            Path jar = Path.of(System.getProperty("plugin.jar"));
            // The jar named by the plugin.jar system property is placed in the plugins folder the
            // proxy will scan.
            Files.copy(jar, plugins.resolve(jar.getFileName()));
            dataFolder = plugins.resolve("LegacyBungeeAuth").toFile();
            dataFolder.mkdirs();
            File config = new File(dataFolder, "config.yml");
            // config.yml is taken from the jar and written before the proxy starts. ConfigLoader
            // copies its default only when the file is missing, so the plug-in reads these edited
            // settings on its first load.
            try (JarFile jarFile = new JarFile(jar.toFile()); InputStream in = jarFile.getInputStream(jarFile.getEntry("config.yml"))) {
                Files.copy(in, config.toPath());
            }
            Configuration settings = ConfigurationProvider.getProvider(YamlConfiguration.class).load(config);
            settings.set("database.address", "127.0.0.1:" + mongo.getLocalAddress().getPort());
            // With reminders every 1 s, a 4 s timeout and a 1 s cache cleaner, the timed features
            // show up within the 10 s wait of expect.
            settings.set("login.reminder-seconds", 1);
            settings.set("login.timeout-seconds", 4);
            settings.set("cache.cleaner-seconds", 1);
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(settings, config);
            // Keeps the edited text so restoreConfig can bring back exactly these settings, short
            // timings included, after a test changes them.
            defaultConfig = Files.readString(config.toPath());

            users = new MongoClient("127.0.0.1", mongo.getLocalAddress().getPort())
                    .getDatabase(settings.getString("database.database")).getCollection("users");
            // The autoflush PrintStream passes every byte to LineCollector, which turns the stream
            // back into lines.
            proxy = new StandInProxy(Path.of(System.getProperty("proxy.settings")), plugins.toFile(), new PrintStream(new LineCollector(), true));
            proxy.start();
        } catch (Exception exception) {
            throw new IllegalStateException("The stand-in proxy did not start", exception);
        }
    }

    private final class LineCollector extends OutputStream {
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        @Override
        public synchronized void write(int b) {
            // Bytes are buffered until a newline and decoded as UTF-8 only then, so characters
            // that take several bytes are decoded whole.
            if (b == '\n') {
                String text = line.toString(StandardCharsets.UTF_8);
                // Echoed to the test console and also stored for matching.
                System.out.println(text);
                output.add(text);
                line.reset();
            } else {
                line.write(b);
            }
        }
    }

    /** Types a line on the proxy's input. */
    void type(String line) {
        proxy.handle(line);
    }

    /** Runs a command as the player, past the chat listener, as the command itself sees it. */
    void command(String player, String commandLine) {
        proxy.getPluginManager().dispatchCommand(proxy.getPlayer(player), commandLine);
    }

    /** From now on, expect only looks at lines printed after this call. */
    void mark() {
        cursor = output.size();
    }

    /** Waits for the next line matching the pattern and gives the matcher of its groups. */
    Matcher expect(String regex) {
        Pattern pattern = Pattern.compile(regex);
        // Polls every 50 ms for up to 10 seconds and rescans the lines from the cursor on each
        // pass.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            synchronized (output) {
                for (int i = cursor; i < output.size(); i++) {
                    Matcher matcher = pattern.matcher(output.get(i));
                    if (matcher.matches()) {
                        // Moving past the matched line makes consecutive expect calls match lines
                        // in the order they were printed. Unmatched lines before it are passed
                        // over.
                        cursor = i + 1;
                        return matcher;
                    }
                }
            }
            sleep(50);
        }
        // fail throws an AssertionFailedError, and its generic return type lets it stand as the
        // return value. The message includes the whole output to help diagnose the failure.
        return fail("No line matched " + regex + " after line " + cursor + " of " + output);
    }

    /** True when a line printed since mark matches. */
    boolean printed(String regex) {
        synchronized (output) {
            return output.subList(cursor, output.size()).stream().anyMatch(line -> line.matches(regex));
        }
    }

    /** Joins and registers a new player, who ends up logged in on the hub. */
    void register(String name, String address, String password) {
        type("join " + name + " " + address);
        // Reads the captcha as the last word of the first sign-up prompt printed after the cursor.
        String captcha = captcha(name);
        type("chat " + name + " /register " + password + " " + password + " " + captcha);
        // Waiting for the hub line means the player is registered and online when this returns.
        expect("\\[" + name + "\\] sent to server hub");
    }

    String captcha(String name) {
        return expect("\\[" + name + "\\] message: Please sign up with /register <password> <password> (\\S+)").group(1);
    }

    Document record(String name) {
        // Documents are looked up by the name field, the same key store writes.
        return users.find(Filters.eq("name", name)).first();
    }

    /** Stores a record before the player is first seen, as if saved earlier. */
    void store(String name, Document data) {
        // Starts from a full set of default fields with a random UUID. The putAll below lets the
        // caller override any of them.
        Document record = new Document("name", name).append("uuid", java.util.UUID.randomUUID().toString())
                .append("password", "").append("ip", "").append("registered", false).append("premium", false)
                .append("last-seen", 0L);
        record.putAll(data);
        users.insertOne(record);
    }

    /** Sets config.yml values and reloads through /auth reload. */
    void configure(Map<String, Object> values) {
        try {
            File file = new File(dataFolder, "config.yml");
            Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
            // Dotted keys are set as nested YAML paths, and the file is saved before the reload
            // command is typed.
            values.forEach(config::set);
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, file);
            type("console auth reload");
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    void restoreConfig() throws Exception {
        // Writes back the text captured at startup, so the next test starts from the harness
        // settings.
        Files.writeString(new File(dataFolder, "config.yml").toPath(), defaultConfig);
        type("console auth reload");
    }

    /** The plug-in's record map, read from the loaded plug-in by reflection. */
    Map<?, ?> cachedRecords() throws Exception {
        Plugin plugin = proxy.getPluginManager().getPlugin("LegacyBungeeAuth");
        // The getters are looked up by name and called on the plug-in instance the proxy loaded
        // from the jar.
        Object handler = plugin.getClass().getMethod("getUserdataHandler").invoke(plugin);
        return (Map<?, ?>) handler.getClass().getMethod("getUserdataMap").invoke(handler);
    }

    static String hash(String algorithm, String text) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        // SHA-512 digests are written as 128 hex digits, zero-padded, since 512 bits make 128 hex
        // digits. Any other algorithm is written as the unpadded decimal value of the digest.
        return "SHA-512".equals(algorithm) ? String.format("%0128x", new BigInteger(1, digest)) : new BigInteger(1, digest).toString();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so the caller can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }
}
