/*
 * Stand-in for the game portal (https://game-portal.example), which is outside the project. It
 * serves one folder, as it is at start, as the portal's newest game version, over HTTPS on 127.0.0.1:443 with a
 * self-signed certificate that keytool makes at start:
 *   GET /api/mobile-assets?version=...  the folder's manifest, {"version": V, "files": {path: sha-256}},
 *                                      V being the SHA-256 of the lines "<path> <hash>\n" sorted by path
 *   GET /<path>?content=<hash>          that file's bytes when its SHA-256 is the hash, else 404
 * Usage: java stubs/PortalStub.java FOLDER KEYDIR
 * KEYDIR receives portal.p12 (the server's key) and trust.p12 (its certificate, for the app's
 * javax.net.ssl.trustStore); both stores use the password "changeit".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalStub {
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[0]), keys = Path.of(args[1]);
        Files.createDirectories(keys);
        File key = keys.resolve("portal.p12").toFile(), cert = keys.resolve("portal.crt").toFile(), trust = keys.resolve("trust.p12").toFile();
        key.delete(); cert.delete(); trust.delete();
        keytool("-genkeypair", "-alias", "portal", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=game-portal.example",
                "-ext", "SAN=dns:game-portal.example", "-keystore", key.getPath(), "-storepass", "changeit");
        keytool("-exportcert", "-alias", "portal", "-keystore", key.getPath(), "-storepass", "changeit", "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "portal", "-file", cert.getPath(), "-keystore", trust.getPath(), "-storepass", "changeit");

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(key)) { store.load(input, PASSWORD); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        Map<String, String> files = files(folder);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, folder, files);
            } catch (Exception error) {
                error.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Portal stand-in listening on https://game-portal.example (127.0.0.1:443), serving " + folder);
    }

    private static void keytool(String... args) throws Exception {
        String[] command = Stream.concat(Stream.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-storetype", "PKCS12"), Stream.of(args)).toArray(String[]::new);
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool failed");
    }

    private static void answer(HttpExchange exchange, Path folder, Map<String, String> files) throws Exception {
        String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getRawQuery();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        byte[] body;
        if (path.equals("/api/mobile-assets")) {
            StringBuilder lines = new StringBuilder(), json = new StringBuilder();
            for (Map.Entry<String, String> file : files.entrySet()) {
                lines.append(file.getKey()).append(' ').append(file.getValue()).append('\n');
                json.append(json.length() == 0 ? "" : ",").append('"').append(file.getKey()).append("\":\"").append(file.getValue()).append('"');
            }
            body = ("{\"version\":\"" + sha256(lines.toString().getBytes(StandardCharsets.UTF_8))
                    + "\",\"files\":{" + json + "}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else {
            String hash = files.get(path.substring(1));
            if (hash == null || !("content=" + hash).equals(query)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            body = Files.readAllBytes(folder.resolve(path.substring(1)));
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    /** Each regular file under the folder, by its relative path with "/" separators, sorted by path. */
    private static Map<String, String> files(Path folder) throws Exception {
        Map<String, String> files = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                files.put(folder.relativize(file).toString().replace(File.separatorChar, '/'), sha256(Files.readAllBytes(file)));
            }
        }
        return files;
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", value));
        return hex.toString();
    }
}
