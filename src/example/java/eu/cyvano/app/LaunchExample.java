package eu.cyvano.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import api.ApiParser;

/**
 * The start, not a test: Robolectric, as the Android host here, creates MainActivity through its
 * lifecycle, the WebView reports its page loaded, and this prints what the app shows.
 * Run by the README's start command: mvn -q test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test
    public void launch() throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
        String asset = "?";
        for (String name : activity.getAssets().list("")) {
            if (name.endsWith(".html") && ApiParser.readText(activity.getAssets().open(name)).equals(page.data)) asset = name;
        }
        System.out.println("page loaded: " + asset + " (base " + page.baseUrl + ")");
        Object bridge = web.getJavascriptInterface(MainActivity.JS_INTERFACE_NAME);
        System.out.println("JavaScript interface: " + MainActivity.JS_INTERFACE_NAME + " -> " + bridge.getClass().getSimpleName());
        // What the WebView does once the page is in: progress to 100, then the page-finished call.
        web.getWebChromeClient().onProgressChanged(activity.webView, 100);
        web.getWebViewClient().onPageFinished(activity.webView, page.baseUrl);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("splash " + shown(activity.splash) + ", progress " + shown(activity.progressBar)
                + ", error " + shown(activity.errorView));
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }
}
