/*
 * Shows the game in a WebView, displaying a loading label while a background thread builds
 * GameAssets and runs one update pass. When that thread ends, whether it succeeded or not, the
 * WebView replaces the label, and requests to the app origin are answered from local files if
 * content was set, otherwise from the network. Until a preference is set, it first loads a
 * bootstrap page that removes service workers and redirects to the bundled player. Same-host https
 * links stay in the WebView, and other links go to an outside app.
 */
package com.galrolia.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class MainActivity extends Activity {

    private WebView web;
    /**
     * Written on the loader thread and read on the WebView's request thread; null means every
     * request goes to the network.
     */
    private volatile GameAssets content;
    private Thread loader;
    private final String appUrl = BuildConfig.APP_URL;
    private final String appHost = Uri.parse(appUrl).getHost();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#04170F"));
        web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        TextView loading = new TextView(this);
        loading.setGravity(android.view.Gravity.CENTER);
        loading.setTextSize(20);
        loading.setTextColor(Color.rgb(248, 212, 106));
        loading.setBackgroundColor(Color.rgb(4, 23, 15));
        loading.setText("Loading Jungle 777…");
        // The WebView is attached only when the loader thread finishes, so this label stays up
        // during the update.
        setContentView(loading);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setAllowFileAccess(false);
        s.setSupportMultipleWindows(false);
        s.setUserAgentString(s.getUserAgentString() + " Galrolia777App/" + BuildConfig.VERSION_NAME + " JungleBundle/1");
        CookieManager.getInstance().setAcceptCookie(true);

        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Read once into a local so that the null check and the call see the same value.
                GameAssets assets = content;
                return assets == null ? null : assets.serve(request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Exact string match, including the query; the flag is set only after the
                // bootstrap redirect actually finishes loading, so later launches skip the
                // bootstrap.
                if (url.equals("https://" + appHost + "/play?bundled=1")) {
                    getPreferences(MODE_PRIVATE).edit().putBoolean("bundledPlayer", true).apply();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // The host check ignores case; http links, even to the same host, leave the app.
                if ("https".equals(uri.getScheme())
                        && appHost != null && appHost.equalsIgnoreCase(uri.getHost())) {
                    return false;                 // same origin → stays in the app
                }
                openOutside(uri);                 // external link → real browser
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed subresources are ignored, and only a failed main page is replaced by the
                // offline screen.
                if (request.isForMainFrame()) {
                    showOffline();
                }
            }
        });

        loader = new Thread(() -> {
            try {
                // Built from the authority, which includes any port, with no trailing slash,
                // matching the form GameAssets.serve compares against.
                String expectedOrigin = "https://" + Uri.parse(appUrl).getEncodedAuthority();
                GameAssets assets = new GameAssets(getApplicationContext(), expectedOrigin);
                try {
                    // The progress callback runs on this thread, so it posts to the UI thread
                    // before touching the TextView.
                    assets.update(status -> runOnUiThread(() -> loading.setText(status)));
                } catch (Exception error) {
                    Log.w("GameAssets", "Opening the last complete version", error);
                }
                // Set only if construction succeeded, even when the update failed, so the last
                // complete version is served.
                content = assets;
            } catch (Exception error) {
                Log.w("GameAssets", "Opening online player", error);
            }
            runOnUiThread(() -> {
                // The activity may have closed while files were loading.
                if (isFinishing() || isDestroyed()) return;
                setContentView(web);
                if (!getPreferences(MODE_PRIVATE).getBoolean("bundledPlayer", false)) {
                    // The page runs with the app URL as its base so it acts on that origin's
                    // service workers; removing them keeps them from answering requests ahead of
                    // shouldInterceptRequest. It then replaces itself with "/play?bundled=1",
                    // which serve maps to index.html.
                    web.loadDataWithBaseURL(appUrl, "<script>(async()=>{try{if(navigator.serviceWorker){const rs=await navigator.serviceWorker.getRegistrations();await Promise.all(rs.map(r=>r.unregister()));}}finally{location.replace('/play?bundled=1');}})()</script>", "text/html", "UTF-8", null);
                } else if (savedInstanceState == null || web.restoreState(savedInstanceState) == null) {
                    web.loadUrl(appUrl);
                }
            });
        }, "game-content");
        loader.start();
    }

    @Override
    protected void onDestroy() {
        // Stops an update in progress at its next interrupt check in update or download.
        if (loader != null) loader.interrupt();
        super.onDestroy();
    }

    private void openOutside(Uri uri) {
        try {
            // With no app able to handle the link, it is silently ignored.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) { }
    }

    private void showOffline() {
        String html = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<style>body{margin:0;height:100vh;display:flex;flex-direction:column;"
                + "align-items:center;justify-content:center;background:#04170f;color:#f8d46a;"
                + "font-family:sans-serif;text-align:center;padding:24px;box-sizing:border-box}"
                + "button{margin-top:20px;padding:14px 34px;border:0;border-radius:30px;"
                + "font-weight:bold;font-size:16px;background:linear-gradient(#fff6c4,#e09a22);"
                + "color:#3a2003}</style></head><body>"
                + "<h2>No internet connection</h2>"
                + "<div style='color:#cfe'>Check your connection and try again.</div>"
                + "<button onclick=\"location.href='" + appUrl + "'\">Try again</button></body></html>";
        // The app URL is used as base so that "Try again" navigates within the same origin.
        web.loadDataWithBaseURL(appUrl, html, "text/html", "utf-8", null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved history is restored in onCreate only after the loader finishes and only when
        // the bootstrap has already run.
        web.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        // In-app browsing history first; exit only when there is none left.
        if (web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
    }

    @Override
    protected void onPause() {
        // Pauses the WebView before the activity's own pause, the reverse of the order in
        // onResume.
        web.onPause();
        super.onPause();
    }
}
