/*
 * Part of the stand-in for the BungeeCord proxy: a stand-in for the outside profile look-up
 * services (api.mojang.com, mcapi.cloudprotected.net, api.minetools.eu), which cannot be reached
 * here. It answers their look-up paths over HTTPS on this machine for the names listed in a file
 * ("name uuid" per line); any other name is not found. The JVM reaches it through a hosts file
 * (-Djdk.net.hosts.file) naming those hosts as 127.0.0.1 and a trust store made at start with
 * keytool, which becomes the default SSL context, so the plug-in's URLs stay as they are.
 */
package bungeeproxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

final class ProfileServer {

    static final String HOSTS = "api.mojang.com,mcapi.cloudprotected.net,api.minetools.eu";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final Map<String, UUID> profiles = new HashMap<>();
    private HttpsServer server;

    ProfileServer(Path namesFile) throws IOException {
        for (String line : Files.readAllLines(namesFile)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && !parts[0].startsWith("#")) {
                profiles.put(parts[0].toLowerCase(), UUID.fromString(parts[1].replaceAll(
                        "(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5")));
            }
        }
    }

    /** The premium UUID of a listed name, else null. */
    UUID lookUp(String name) {
        return profiles.get(name.toLowerCase());
    }

    /**
     * Makes a key and certificate for the look-up hosts with keytool, trusts it as the default SSL
     * context of this JVM, and serves on 127.0.0.1 at the given port (443 for the plug-in's URLs).
     */
    void start(int port) throws IOException, GeneralSecurityException, InterruptedException {
        File keyStoreFile = File.createTempFile("profiles", ".p12");
        keyStoreFile.delete();
        keyStoreFile.deleteOnExit();
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "profiles", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "7", "-dname", "CN=profiles",
                "-ext", "SAN=dns:" + HOSTS.replace(",", ",dns:"), "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        process.getInputStream().transferTo(OutputStream.nullOutputStream());
        if (process.waitFor() != 0) {
            throw new IOException("keytool could not make the profile server's certificate");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD);
        }
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("profiles", keyStore.getCertificate("profiles"));

        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trustStore);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(clientContext);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", this::answer);
        server.start();
    }

    /**
     * /users/profiles/minecraft/NAME (Mojang) and /uuid/NAME (MineTools) answer {"id": ...};
     * /uuid/NAME on mcapi.cloudprotected.net answers {"result": [{"uuid": ...}]}.
     */
    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        UUID uuid = lookUp(name);
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        if (uuid == null || !(path.startsWith("/users/profiles/minecraft/") || path.startsWith("/uuid/"))) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String id = uuid.toString().replace("-", "");
        byte[] body = (host.startsWith("mcapi.cloudprotected.net")
                ? "{\"result\":[{\"uuid\":\"" + id + "\",\"name\":\"" + name + "\"}]}"
                : "{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    void stop() {
        if (server != null) {
            server.stop(0);
        }
    }
}
