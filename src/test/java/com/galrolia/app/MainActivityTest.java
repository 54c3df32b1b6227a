/*
 * Drives MainActivity through Robolectric and checks, through the WebView's shadow, what it loads
 * and how its WebViewClient answers requests, links, errors, the back key and lifecycle calls.
 * launch builds the activity and then waits in Host.awaitWebView, because a loader thread replaces
 * the loading label with the WebView later. APP is the app URL the tests expect the activity to
 * load and to treat as its own host.
 */
package com.galrolia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String APP = "https://game-portal.example/";
    private ActivityController<MainActivity> controller;

    private WebView launch(Bundle state) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class);
        // setup runs create, start, resume and visible; passing a Bundle restores that saved state
        // instead.
        controller = state == null ? controller.setup() : controller.setup(state);
        return Host.awaitWebView(controller.get());
    }

    private static WebViewClient client(WebView web) {
        return shadowOf(web).getWebViewClient();
    }

    @Test
    public void startShowsTheLabelThenTheWebViewEvenWithoutContent() throws Exception {
        // With no storage for content, GameAssets can't be built and every request goes to the network.
        File storage = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game-content");
        // A plain file at the store's path keeps the content folder from being created.
        assertTrue(storage.createNewFile());
        WebView web = launch(null);
        assertNull(client(web).shouldInterceptRequest(web, Host.request("GET", APP, true)));
        // Removing the file lets the second activity in this test build its folder.
        assertTrue(storage.delete());

        // Only create runs, so the loading label is still the content view's first child when it
        // is checked.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        TextView label = (TextView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Loading Jungle 777…", label.getText().toString());
        assertEquals(Color.rgb(248, 212, 106), label.getCurrentTextColor());
        assertEquals(Color.rgb(4, 23, 15), ((ColorDrawable) label.getBackground()).getColor());
        controller.start().resume().visible();
        // The portal can't be reached here, yet the bundled content is set and served.
        web = Host.awaitWebView(controller.get());
        assertNotNull(client(web).shouldInterceptRequest(web, Host.request("GET", APP, true)));
    }

    @Test
    public void bundledGameIsServedFromTheApk() throws Exception {
        WebView web = launch(null);
        byte[] index;
        try (InputStream input = controller.get().getAssets().open("game/index.html")) { index = input.readAllBytes(); }
        // The root, "play" and "play/" are all answered with the bundled index.html.
        for (String path : new String[] {"", "play", "play/"}) {
            assertArrayEquals(index, Host.body(client(web).shouldInterceptRequest(web, Host.request("GET", APP + path, true))));
        }
    }

    @Test
    public void bootstrapRunsUntilItsRedirectFinishes() throws Exception {
        WebView web = launch(null);
        // On a first launch the activity loads a bootstrap page with APP as its base URL; the page
        // redirects to /play?bundled=1.
        ShadowWebView.LoadDataWithBaseURL bootstrap = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals(APP, bootstrap.baseUrl);
        assertTrue(bootstrap.data.contains("location.replace('/play?bundled=1')"));
        // A finished "play" without the bundled query doesn't set the preference; only the
        // bootstrap's own target does.
        client(web).onPageFinished(web, APP + "play");
        assertFalse(controller.get().getPreferences(Context.MODE_PRIVATE).getBoolean("bundledPlayer", false));
        client(web).onPageFinished(web, APP + "play?bundled=1");
        assertTrue(controller.get().getPreferences(Context.MODE_PRIVATE).getBoolean("bundledPlayer", false));

        // Once bundledPlayer is set, a new launch loads APP directly and shows no bootstrap page.
        web = launch(null);
        assertEquals(APP, shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
    }

    @Test
    public void linksToTheAppHostStayInsideAndOthersLeave() throws Exception {
        WebView web = launch(null);
        // The host comparison ignores case, and false keeps the link inside the WebView.
        assertFalse(client(web).shouldOverrideUrlLoading(web, Host.request("GET", "https://GAME-Portal.example/play", true)));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Plain http on the app's host leaves too, so only https on that host stays inside the
        // WebView.
        for (String link : new String[] {"http://game-portal.example/play", "https://other.example/"}) {
            assertTrue(client(web).shouldOverrideUrlLoading(web, Host.request("GET", link, true)));
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(link), started.getData());
        }
        // With no app for the link, nothing happens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client(web).shouldOverrideUrlLoading(web, Host.request("GET", "https://other.example/", true)));
    }

    @Test
    public void failedMainPageShowsTheOfflineScreen() throws Exception {
        WebView web = launch(null);
        // A failed subresource leaves the page alone.
        client(web).onReceivedError(web, Host.request("GET", APP + "app.js", false), null);
        assertFalse(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("No internet connection"));
        // A failed main-frame request loads the offline page, whose button goes back to APP.
        client(web).onReceivedError(web, Host.request("GET", APP, true), null);
        String offline = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(offline.contains("No internet connection"));
        assertTrue(offline.contains("location.href='" + APP + "'\">Try again</button>"));
    }

    @Test
    public void backGoesBackInHistoryThenCloses() throws Exception {
        WebView web = launch(null);
        shadowOf(web).setCanGoBack(true);
        controller.get().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(controller.get().isFinishing());
        shadowOf(web).setCanGoBack(false);
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void lifecycleReachesTheWebView() throws Exception {
        WebView web = launch(null);
        // Marks the bootstrap as done, so later launches load through loadUrl and getLastLoadedUrl
        // shows what they load.
        client(web).onPageFinished(web, APP + "play?bundled=1");
        controller = Robolectric.buildActivity(MainActivity.class).create();
        web = Host.awaitWebView(controller.get());
        // Only create has run, so the WebView's onResume has not been called yet.
        assertFalse(shadowOf(web).wasOnResumeCalled());
        controller.start().resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());
        controller.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        shadowOf(web).pushEntryToHistory(APP + "play");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The saved history is restored instead of loading the app URL again.
        assertEquals(APP + "play", shadowOf(launch(state)).getLastLoadedUrl());

        // While the test holds the assets, the loader thread waits for them; closing interrupts it.
        ActivityController<MainActivity> closing = Robolectric.buildActivity(MainActivity.class);
        // Holding the AssetManager's monitor is expected to block the "game-content" loader
        // thread. It is searched for for up to 10 seconds; if it isn't found, loader stays null
        // and the check at 402 throws.
        synchronized (RuntimeEnvironment.getApplication().getAssets()) {
            closing.setup();
            Thread loader = null;
            for (long end = System.currentTimeMillis() + 10_000; loader == null && System.currentTimeMillis() < end; ) {
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getName().equals("game-content") && thread.getState() == Thread.State.BLOCKED) loader = thread;
                }
            }
            assertFalse(loader.isInterrupted());
            // Destroying the activity must interrupt the blocked loader thread.
            closing.pause().stop().destroy();
            assertTrue(loader.isInterrupted());
        }
    }
}
