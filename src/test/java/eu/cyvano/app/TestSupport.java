package eu.cyvano.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import standin.HttpStandIn;

/** Starts the app as the host does, and waits for what it hands the page. */
final class TestSupport {
    private TestSupport() {}

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static JsBridge bridge(MainActivity activity) {
        return (JsBridge) shadowOf(activity.webView).getJavascriptInterface(MainActivity.JS_INTERFACE_NAME);
    }

    static String lastJs(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    // Runs the main looper until the condition holds, for work that other threads post to it.
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < deadline);
        fail("condition not met in 10 s");
    }

    static String awaitJs(MainActivity activity, String expected) {
        await(() -> String.valueOf(lastJs(activity)).contains(expected));
        return lastJs(activity);
    }

    // The JSON that the app's last call hands to the page callback `function`.
    static JSONObject pageArgument(String js, String function) throws JSONException {
        return new JSONObject(js.substring(js.lastIndexOf(function + "(") + function.length() + 1, js.length() - 1));
    }

    // A loopback port where nothing listens.
    static int deadPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : Boolean.TRUE);
    }

    /**
     * Sends the app's fixed https hosts (positions endpoint, SondeHub) to the stand-in, from the test
     * side. The factory can be set once a JVM, so the port is read at each connection.
     */
    static void redirectHttpsTo(HttpStandIn standIn) {
        System.setProperty("standin.port", String.valueOf(standIn.port()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger("standin.port"), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test in this JVM; the port above is the one it uses now
        }
    }
}
