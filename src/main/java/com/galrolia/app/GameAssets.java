/*
 * Serves a web game's static files to a WebView, either from the APK's "game/" assets or from a
 * local store of downloaded files, and pulls newer file sets from the server. Each manifest maps a
 * relative path to a 64-character lowercase hex SHA-256, and stored files are named by that hash.
 * The constructor picks the active manifest: the bundled "mobile-index.json", or the stored
 * "active.json" when every file it lists is available. update() fetches a newer manifest,
 * downloads and verifies only the files the APK lacks, atomically swaps active.json, and prunes
 * unreferenced files. serve() answers intercepted GET requests from the active manifest.
 */
package com.galrolia.app;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONObject;

final class GameAssets {
    private final Context context;
    /**
     * Holds hash-named downloaded files, "active.json" and temporary files, all in one directory
     * so that renames stay on one filesystem.
     */
    private final File cache;
    private final String origin;
    /**
     * The bundled manifest, never replaced; inApk compares against it to decide whether a file's
     * bytes are already in the APK.
     */
    private final JSONObject packaged;
    /**
     * The manifest currently served: it starts as the bundled one and is replaced only by a stored
     * or downloaded manifest that passed validate.
     */
    private JSONObject active;

    GameAssets(Context context, String origin) throws Exception {
        this.context = context;
        this.origin = origin;
        cache = new File(context.getFilesDir(), "game-content");
        // If this throws, construction fails and MainActivity leaves its content null, so every
        // request goes to the network.
        if (!cache.isDirectory() && !cache.mkdirs()) throw new IOException("Content storage unavailable");
        try (InputStream stream = context.getAssets().open("mobile-index.json")) {
            packaged = new JSONObject(readText(stream));
        }
        active = packaged;
        File current = new File(cache, "active.json");
        if (current.isFile()) {
            try {
                JSONObject cached = new JSONObject(new String(Files.readAllBytes(current.toPath()), StandardCharsets.UTF_8));
                validate(cached);
                JSONObject files = cached.getJSONObject("files");
                Iterator<String> names = files.keys();
                while (names.hasNext()) {
                    String path = names.next(), hash = files.getString(path);
                    // A stored manifest is accepted only if each file is the identical APK asset
                    // or an existing stored file; one gap throws, the catch below logs it, and the
                    // bundled manifest stays active.
                    if (!inApk(path, hash) && !new File(cache, hash).isFile()) throw new IOException("Incomplete cached version");
                }
                active = cached;
            } catch (Exception error) {
                Log.w("GameAssets", "Using packaged content", error);
            }
        }
    }

    private static String readText(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] data = new byte[8192];
        for (int read; (read = stream.read(data)) != -1;) {
            // Checked before writing, so a chunk that would push the total past 2,000,000 bytes
            // aborts the whole read.
            if (output.size() + read > 2_000_000) throw new IOException("Manifest too large");
            output.write(data, 0, read);
        }
        return output.toString("UTF-8");
    }

    /**
     * True only when the bundled manifest lists the same path with the same hash; optString yields
     * an empty string for unknown paths, which never equals a validated 64-character hash.
     */
    private boolean inApk(String path, String hash) throws Exception {
        return hash.equals(packaged.getJSONObject("files").optString(path));
    }

    private static void validate(JSONObject manifest) throws Exception {
        JSONObject files = manifest.getJSONObject("files");
        // Requires a 64-character lowercase hex version, the four core files, and at most 12000
        // entries.
        if (!manifest.getString("version").matches("[a-f0-9]{64}")
                || !files.has("index.html") || !files.has("games.js") || !files.has("app.js")
                || !files.has("app.css") || files.length() > 12000) throw new IOException("Incomplete game manifest");
        Iterator<String> names = files.keys();
        while (names.hasNext()) {
            String path = names.next();
            // A path cannot start with a dot or slash or contain "..", so it cannot leave the
            // asset folder or the origin's path space.
            if (!path.matches("[A-Za-z0-9_-][A-Za-z0-9_./-]*") || path.contains("..")
                    || !files.getString(path).matches("[a-f0-9]{64}")) throw new IOException("Invalid resource");
        }
    }

    private HttpURLConnection request(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + "/" + path).openConnection();
        // Redirects are not followed, so a 3xx reply surfaces as a non-200 code and is treated as
        // unavailable.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "Galrolia777App/" + BuildConfig.VERSION_NAME + " JungleBundle/1");
        connection.setUseCaches(false);
        connection.setConnectTimeout(3500);
        connection.setReadTimeout(6000);
        return connection;
    }

    void update(Consumer<String> progress) throws Exception {
        JSONObject manifest;
        // Sends the current version; any non-200 reply returns silently and leaves everything
        // unchanged.
        HttpURLConnection connection = request("api/mobile-assets?version=" + active.getString("version"));
        try {
            if (connection.getResponseCode() != 200) return;
            try (InputStream stream = connection.getInputStream()) { manifest = new JSONObject(readText(stream)); }
        } finally { connection.disconnect(); }
        // An unchanged version returns before validation, so nothing is downloaded or rewritten.
        if (manifest.getString("version").equals(active.getString("version"))) return;
        validate(manifest);
        JSONObject files = manifest.getJSONObject("files");
        List<String> missing = new ArrayList<>();
        Set<String> needed = new HashSet<>();
        Iterator<String> names = files.keys();
        while (names.hasNext()) {
            String path = names.next(), hash = files.getString(path);
            // needed gets every hash the APK lacks, including ones already stored, so the cleanup
            // below keeps them; missing gets only paths with no stored file. Example: three files,
            // one in the APK, one stored, one absent, gives needed 2 and missing 1.
            if (!inApk(path, hash)) {
                needed.add(hash);
                if (!new File(cache, hash).isFile()) missing.add(path);
            }
        }
        long started = SystemClock.elapsedRealtime();
        for (int index = 0; index < missing.size(); index++) {
            // Checked only before each file, so one download may run past 25 seconds. Throwing
            // leaves active.json as it was, while completed files stay stored and are skipped on
            // the next attempt.
            if (Thread.currentThread().isInterrupted() || SystemClock.elapsedRealtime() - started > 25_000L) {
                throw new IOException("Updates will resume on next launch");
            }
            // Runs on the calling thread, producing text such as "Updating game files · 2/5".
            progress.accept("Updating game files · " + (index + 1) + "/" + missing.size());
            download(missing.get(index), files.getString(missing.get(index)));
        }
        File temporary = File.createTempFile("index-", ".tmp", cache);
        try {
            Files.write(temporary.toPath(), manifest.toString().getBytes(StandardCharsets.UTF_8));
            // The manifest is written to a temporary file and renamed, so active.json is always
            // either the old or the new complete file.
            Files.move(temporary.toPath(), new File(cache, "active.json").toPath(), StandardCopyOption.ATOMIC_MOVE);
            // The in-memory switch happens only after the rename succeeds.
            active = manifest;
        } finally { temporary.delete(); }
        // Only hash-named files are considered, so active.json and temporary files are never
        // removed; files of older versions that are not in needed are deleted.
        File[] cached = cache.listFiles();
        if (cached != null) for (File file : cached) if (file.getName().matches("[a-f0-9]{64}") && !needed.contains(file.getName())) file.delete();
    }

    private void download(String path, String hash) throws Exception {
        HttpURLConnection connection = request(path + "?content=" + hash);
        File temporary = File.createTempFile("update-", ".tmp", cache);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Game file unavailable");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(temporary)) {
                byte[] data = new byte[32768]; long size = 0; int read;
                while ((read = input.read(data)) != -1) {
                    // Aborts beyond 64 MiB or when the thread is interrupted, for example by
                    // MainActivity.onDestroy.
                    if ((size += read) > 64 * 1024 * 1024 || Thread.currentThread().isInterrupted()) throw new IOException("Download interrupted");
                    digest.update(data, 0, read); output.write(data, 0, read);
                }
            }
            StringBuilder result = new StringBuilder();
            // Formats the digest as lowercase hex, the same form validate requires, so the
            // comparison is character by character.
            for (byte value : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", value));
            if (!hash.contentEquals(result)) throw new IOException("Game file checksum mismatch");
            // A file is stored under its hash, so identical content at different paths shares one
            // file.
            Files.move(temporary.toPath(), new File(cache, hash).toPath(), StandardCopyOption.ATOMIC_MOVE);
        } finally { connection.disconnect(); temporary.delete(); }
    }

    WebResourceResponse serve(WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Returning null lets the WebView load the request normally, so only GET requests to
        // exactly this scheme and authority are answered locally.
        if (!"GET".equals(request.getMethod()) || !origin.equals(uri.getScheme() + "://" + uri.getEncodedAuthority())) return null;
        String path = uri.getPath();
        if (path == null || !path.startsWith("/")) return null;
        String name = path.substring(1);
        // The query is not part of the path, so "/play?bundled=1" also maps to index.html.
        if (name.isEmpty() || name.equals("play") || name.equals("play/")) name = "index.html";
        try {
            String hash = active.getJSONObject("files").optString(name);
            // Paths the manifest does not list fall through to the network.
            if (hash.isEmpty()) return null;
            // Uses the APK copy when its hash matches, otherwise the stored file; the stream is
            // handed to the WebView along with the response.
            InputStream input = inApk(name, hash) ? context.getAssets().open("game/" + name) : new FileInputStream(new File(cache, hash));
            // A name without a dot yields the whole name, because lastIndexOf returns -1 and -1 +
            // 1 is 0; such names usually end up as "application/octet-stream".
            String extension = name.substring(name.lastIndexOf('.') + 1);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if ("js".equals(extension)) type = "application/javascript";
            if ("webmanifest".equals(extension)) type = "application/manifest+json";
            if (type == null) type = "application/octet-stream";
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            headers.put("X-Content-Type-Options", "nosniff");
            if ("html".equals(extension)) {
                headers.put("Content-Security-Policy", "default-src 'self'; img-src 'self' data: blob:; style-src 'self' 'unsafe-inline'; script-src 'self'; connect-src 'self'; media-src 'self' data: blob:; frame-ancestors 'self'; base-uri 'self'; form-action 'self'");
            }
            // A charset is given only for text types and JavaScript, and is null for binary files.
            return new WebResourceResponse(type, type.startsWith("text/") || extension.equals("js") ? "UTF-8" : null, 200, "OK", headers, input);
        } catch (Exception error) {
            Log.w("GameAssets", "Resource unavailable", error);
            return null;
        }
    }
}
