/*
 * The start command's launcher (README, ./start), not a test: the plain test command doesn't run
 * it. Robolectric is the app's host here; this class starts MainActivity as the launcher would and
 * does the WebView's part of loading the first page, printing what a person would see.
 */
package com.galrolia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void launch() throws Exception {
        // Prints the loading label's text when onCreate has set it up, and each text it shows later.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Runs after onCreate returns, so the label is already the content view's first child
            // at this point.
            @Override public void onActivityPostCreated(Activity activity, Bundle state) {
                TextView label = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
                System.out.println("label: " + label.getText());
                label.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
                    @Override public void onTextChanged(CharSequence text, int start, int before, int count) { }
                    @Override public void afterTextChanged(Editable text) { System.out.println("label: " + text); }
                });
            }
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        // setup runs create, start, resume and visible, as a launcher start would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = Host.awaitWebView(activity);
        ShadowWebView shadow = shadowOf(web);
        WebViewClient client = shadow.getWebViewClient();
        String page;
        // With the bootstrap page showing, the redirect the WebView would run is skipped, and its
        // target is requested directly.
        if (shadow.getLastLoadDataWithBaseURL() != null) {
            System.out.println("webview: bootstrap page on " + shadow.getLastLoadDataWithBaseURL().baseUrl);
            page = BuildConfig.APP_URL + "play?bundled=1";
        } else {
            page = shadow.getLastLoadedUrl();
            System.out.println("webview: " + page);
        }
        String html = show(client, web, page);
        // Collects each double-quoted href or src value. A null page, answered by the network,
        // gives no matches.
        Matcher links = Pattern.compile("(?:href|src)=\"([^\"]+)\"").matcher(html == null ? "" : html);
        while (links.find()) show(client, web, BuildConfig.APP_URL + links.group(1));
        // Reporting the finished page lets the activity react as it would to a real load, for
        // example by recording bundledPlayer for the bootstrap target.
        client.onPageFinished(web, page);
        System.out.println("page finished: " + page);
    }

    /** Requests url through the activity's WebViewClient, prints the answer and returns its text. */
    private static String show(WebViewClient client, WebView web, String url) throws Exception {
        // Every request, including the page itself, is made as a subresource (mainFrame false).
        WebResourceResponse response = client.shouldInterceptRequest(web, Host.request("GET", url, false));
        if (response == null) {
            System.out.println("GET " + url + " -> network");
            return null;
        }
        byte[] body = Host.body(response);
        System.out.println("GET " + url + " -> " + response.getStatusCode() + " " + response.getMimeType() + ", " + body.length
                + " bytes from the " + (response.getData() instanceof FileInputStream ? "store" : "APK"));
        return new String(body, StandardCharsets.UTF_8);
    }
}
