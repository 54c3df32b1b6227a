/*
 * Tests GameAssets against an HTTP server on a random loopback port that plays the portal. The
 * server answers each request target from the portal map and records every target in requests, so
 * a test can check exactly what was fetched. The helpers offer, answer and manifest build
 * manifests from the APK's bundled mobile-index.json, so a test only names the files it changes.
 * Downloaded files land in the app's game-content folder under their SHA-256 names. active.json in
 * that folder holds the manifest of the version being served.
 */
package com.galrolia.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.content.Context;
import android.webkit.WebResourceResponse;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameAssetsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The folder where the tests expect GameAssets to keep downloaded files, named by hash, and
     * active.json.
     */
    private final File store = new File(context.getFilesDir(), "game-content");
    /** The portal's answers by request target; any other target gets 404. */
    private final Map<String, byte[]> portal = new HashMap<>();
    /**
     * Every request target the server saw, in arrival order, including the ones answered with 404.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private String origin;
    /**
     * The manifest shipped in the APK; its version is the value update sends in the manifest
     * request's version query.
     */
    private JSONObject bundled;

    @Before
    public void startPortal() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for origin.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Recorded before the lookup, so requests that get a 404 are counted too.
            requests.add(exchange.getRequestURI().toString());
            byte[] body = portal.get(exchange.getRequestURI().toString());
            // A length of -1 sends no body; otherwise the body's exact byte count is announced.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        bundled = new JSONObject(text(context.getAssets().open("mobile-index.json")));
    }

    @After
    public void stopPortal() {
        server.stop(0);
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, for example 0x0a gives "0a", so the
        // result is always 64 characters.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", value));
        return hex.toString();
    }

    /** Offers the bundled files, with the given paths' contents replaced, as the portal's newest version. */
    private JSONObject offer(String... pathsAndContents) throws Exception {
        // The round trip through text gives a separate copy, so changing it leaves bundled
        // untouched.
        JSONObject files = new JSONObject(bundled.getJSONObject("files").toString());
        // Arguments come in path, content pairs; an odd count throws
        // ArrayIndexOutOfBoundsException at i + 1.
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            byte[] data = pathsAndContents[i + 1].getBytes(UTF_8);
            files.put(pathsAndContents[i], sha256(data));
            // Each file is served only at "/<path>?content=<hash>", which is the form the download
            // assertions expect GameAssets to request.
            portal.put("/" + pathsAndContents[i] + "?content=" + sha256(data), data);
        }
        // The version is the hash of the file map's JSON text, so any changed content gives a
        // version different from the bundled one.
        return answer(new JSONObject().put("version", sha256(files.toString().getBytes(UTF_8))).put("files", files));
    }

    private JSONObject answer(JSONObject manifest) {
        // The manifest is answered only for the bundled version's query, because GameAssets has
        // not yet activated a newer version when it asks.
        portal.put("/api/mobile-assets?version=" + bundled.optString("version"), manifest.toString().getBytes(UTF_8));
        return manifest;
    }

    private static String text(InputStream input) throws Exception {
        // try (input) closes the caller's stream once it has been read to the end.
        try (input) { return new String(input.readAllBytes(), UTF_8); }
    }

    private String served(GameAssets assets, String path) throws Exception {
        // Requests as a subresource (mainFrame false) and decodes the body as UTF-8.
        return text(assets.serve(Host.request("GET", origin + "/" + path, false)).getData());
    }

    @Test
    public void updateDownloadsOnlyWhatIsMissingAndSwapsTheVersion() throws Exception {
        JSONObject manifest = offer("app.js", "changed();", "games.js", "var GAMES = [];");
        GameAssets assets = new GameAssets(context, origin);
        // games.js is placed in the store under its new hash, so it counts as already present. The
        // empty-content file stands for a leftover whose name the new manifest doesn't list.
        String stored = manifest.getJSONObject("files").getString("games.js"), stale = sha256(new byte[0]);
        Files.write(new File(store, stored).toPath(), "var GAMES = [];".getBytes(UTF_8));
        Files.write(new File(store, stale).toPath(), new byte[0]);
        List<String> progress = new ArrayList<>();
        assets.update(progress::add);

        // Only one message appears, because only app.js had to be fetched; the counter is done
        // over missing, which gives 1/1 here.
        assertEquals(Arrays.asList("Updating game files · 1/1"), progress);
        // Exactly two requests are made, the manifest and then the one missing file; games.js is
        // never downloaded.
        assertEquals(Arrays.asList("/api/mobile-assets?version=" + bundled.getString("version"),
                "/app.js?content=" + sha256("changed();".getBytes(UTF_8))), requests);
        assertEquals("changed();", served(assets, "app.js"));
        // active.json holds the manifest text exactly as the portal sent it.
        assertEquals(manifest.toString(), new String(Files.readAllBytes(new File(store, "active.json").toPath()), UTF_8));
        assertTrue(new File(store, stored).isFile());
        // The file the new manifest doesn't list is deleted, while the listed one is kept.
        assertFalse(new File(store, stale).exists());
    }

    @Test
    public void storedVersionIsServedAtTheNextLaunchOnlyWhenComplete() throws Exception {
        JSONObject manifest = offer("app.js", "changed();");
        new GameAssets(context, origin).update(status -> { });
        // A fresh instance picks up the stored version from active.json when it is built.
        assertEquals("changed();", served(new GameAssets(context, origin), "app.js"));

        // Deleting one listed file leaves the stored version incomplete, so the APK's copy is
        // served instead.
        assertTrue(new File(store, manifest.getJSONObject("files").getString("app.js")).delete());
        assertEquals(text(context.getAssets().open("game/app.js")), served(new GameAssets(context, origin), "app.js"));
        // A manifest that lists no app.js also falls back to the APK.
        Files.write(new File(store, "active.json").toPath(), "{\"files\":{}}".getBytes(UTF_8));
        assertEquals(text(context.getAssets().open("game/app.js")), served(new GameAssets(context, origin), "app.js"));
    }

    @Test
    public void serveAnswersListedGetRequestsToTheOriginOnly() throws Exception {
        GameAssets assets = new GameAssets(context, origin);
        // This is a main-frame request for "/", which gets the HTML page together with the
        // security headers.
        WebResourceResponse page = assets.serve(Host.request("GET", origin + "/", true));
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self';"));
        WebResourceResponse script = assets.serve(Host.request("GET", origin + "/app.js", false));
        assertEquals("application/javascript", script.getMimeType());
        assertEquals("UTF-8", script.getEncoding());
        // Only the page carries a Content-Security-Policy; scripts do not.
        assertNull(script.getResponseHeaders().get("Content-Security-Policy"));

        // Everything else goes to the network.
        String port = origin.substring(origin.lastIndexOf(':'));
        // Each of these requests gets null, leaving it to the WebView's network loading: a POST,
        // another scheme, the same address under the host name localhost, and a path the manifest
        // does not list.
        for (String[] other : new String[][] {{"POST", origin + "/app.js"}, {"GET", "https://127.0.0.1" + port + "/app.js"},
                {"GET", "http://localhost" + port + "/app.js"}, {"GET", origin + "/other.js"}}) {
            assertNull(assets.serve(Host.request(other[0], other[1], false)));
        }
    }

    /** The bundled files as a manifest of the given version, with path removed (hash null) or set to hash. */
    private JSONObject manifest(String version, String path, String hash) throws Exception {
        JSONObject files = new JSONObject(bundled.getJSONObject("files").toString());
        if (hash == null) files.remove(path); else files.put(path, hash);
        return new JSONObject().put("version", version).put("files", files);
    }

    @Test
    public void updateChangesNothingWithoutANewerValidVersion() throws Exception {
        GameAssets assets = new GameAssets(context, origin);
        List<String> progress = new ArrayList<>();
        // No manifest is registered yet, so the portal answers 404; update returns without an
        // exception or any progress message.
        assets.update(progress::add);
        // An unchanged version returns before the manifest is even validated.
        answer(new JSONObject(bundled.toString()).put("files", new JSONObject()));
        assets.update(progress::add);
        String hash = sha256("x".getBytes(UTF_8)), version = sha256("v".getBytes(UTF_8));
        // Each case must throw: an uppercase version, a bundled file (app.css) missing, a path
        // with "..", a name starting with a dot, a leading slash, and a hash one character short.
        for (JSONObject invalid : new JSONObject[] {manifest(version.toUpperCase(), "extra.js", hash),
                manifest(version, "app.css", null), manifest(version, "js/../extra.js", hash), manifest(version, ".extra.js", hash),
                manifest(version, "/extra.js", hash), manifest(version, "extra.js", hash.substring(1))}) {
            answer(invalid);
            assertThrows(invalid.toString(), Exception.class, () -> assets.update(progress::add));
        }
        // 8 requests is 1 for the 404, 1 for the unchanged version and 1 for each of the 6 invalid
        // manifests; none of them leads to a file download.
        assertEquals(8, requests.size());
        assertTrue(progress.isEmpty());
        assertFalse(new File(store, "active.json").exists());
    }

    @Test
    public void badChecksumKeepsTheOldVersionAndTheFilesAlreadyDone() throws Exception {
        JSONObject files = offer("app.js", "changed();", "games.js", "var GAMES = [];").getJSONObject("files");
        String games = "/games.js?content=" + files.getString("games.js");
        // games.js now gets bytes that don't match its listed hash.
        portal.put(games, "var GAMES = null;".getBytes(UTF_8));
        GameAssets assets = new GameAssets(context, origin);
        assertEquals("Game file checksum mismatch", assertThrows(Exception.class, () -> assets.update(status -> { })).getMessage());
        assertFalse(new File(store, "active.json").exists());
        // With no active.json written, serving stays on the APK version.
        assertEquals(text(context.getAssets().open("game/app.js")), served(assets, "app.js"));
        // app.js was verified before the failure and stays in the store for the next attempt.
        assertTrue(new File(store, files.getString("app.js")).isFile());
        assertFalse(new File(store, files.getString("games.js")).exists());

        portal.put(games, "var GAMES = [];".getBytes(UTF_8));
        requests.clear();
        assets.update(status -> { });
        // The retry fetches only the manifest and games.js, reusing the stored app.js.
        assertEquals(Arrays.asList("/api/mobile-assets?version=" + bundled.getString("version"), games), requests);
        assertEquals("changed();", served(assets, "app.js"));
    }

    @Test
    public void interruptedUpdateStopsBeforeTheNextFile() throws Exception {
        offer("app.js", "changed();");
        GameAssets assets = new GameAssets(context, origin);
        // The interrupt flag is set before update runs. The manifest is still fetched (one
        // request), but the update stops before the first file.
        Thread.currentThread().interrupt();
        try {
            assertEquals("Updates will resume on next launch", assertThrows(Exception.class, () -> assets.update(status -> { })).getMessage());
        } finally {
            // Clears the flag, so the interrupt doesn't carry over to whatever runs next on this
            // thread.
            Thread.interrupted();
        }
        assertEquals(1, requests.size());
        assertFalse(new File(store, "active.json").exists());
    }
}
