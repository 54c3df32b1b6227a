package com.galrolia.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

/** What the Android host does around MainActivity, for the tests and the start command. */
final class Host {
    private Host() {}

    /** A request as the WebView hands it to its client. */
    static WebResourceRequest request(String method, String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The whole body of a response that the WebViewClient answered. */
    static byte[] body(WebResourceResponse response) throws IOException {
        try (InputStream input = response.getData()) { return input.readAllBytes(); }
    }

    /** Runs the main thread's tasks until the loader thread has put the WebView in the label's place. */
    static WebView awaitWebView(MainActivity activity) throws InterruptedException {
        ViewGroup root = activity.findViewById(android.R.id.content);
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (root.getChildAt(0) instanceof WebView) return (WebView) root.getChildAt(0);
        }
        throw new AssertionError("The WebView never replaced the loading label");
    }
}
