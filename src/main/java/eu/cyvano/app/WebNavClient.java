/*
 * Steers WebView navigation for the app. Navigation and geo links go to external apps, and when no
 * app handles them a geo: URI is built from the query. Links to known pages on the app's own host,
 * or with no host, load bundled HTML assets through loadHunterAsset. Other paths on that host stay
 * in the WebView, and all remaining URLs are offered to an external app. Page finish and
 * main-frame errors update the splash, progress bar and error view.
 */
package eu.cyvano.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class WebNavClient extends WebViewClient {

    public final MainActivity activity;

    public WebNavClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Persists cookies now rather than waiting for the periodic sync.
        CookieManager.getInstance().flush();
        activity.applySystemBarColors();
        activity.hideSplash();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // A URI without a scheme is compared as an empty string.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();

        // This branch returns true, so the WebView never loads these links itself, even when no
        // app handles them.
        if ("google.navigation".equals(scheme) || "geo".equals(scheme)) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException ignored) {
                if ("google.navigation".equals(uri.getScheme())) {
                    String query = null;
                    // For an opaque URI such as google.navigation:q=45.1,9.2, getQueryParameter
                    // throws, so the query comes from the scheme-specific part: q=45.1,9.2 gives
                    // 45.1,9.2.
                    try { query = uri.getQueryParameter("q"); } catch (Exception ignoredError) {}
                    if (query == null || query.trim().isEmpty()) {
                        String part = uri.getSchemeSpecificPart();
                        if (part != null && part.startsWith("q=")) query = part.substring(2);
                    }
                    if (query != null && !query.trim().isEmpty()) {
                        // Builds geo:<query>?q=<query>(label), so an app that accepts geo: URIs
                        // can show the point with that label.
                        Uri geo = Uri.parse("geo:" + query + "?q=" + query + "(Atterraggio previsto)");
                        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, geo)); } catch (ActivityNotFoundException ignoredAgain) {}
                    }
                }
            }
            return true;
        }

        String host = uri.getHost();
        String path = uri.getPath() == null ? "" : uri.getPath();
        // A null host, as in a file: URI without an authority, counts as the app's own host.
        // endsWith also matches longer names such as /hunter_live.html or /pages/live.html, so
        // these checks run in a fixed order and the first match wins.
        if ((host == null || host.equals("www.balloonchase.example") || host.equals("balloonchase.example"))
                && (path.equals("/live.html") || path.endsWith("live.html"))) {
            activity.loadHunterAsset("hunter_live.html", "https://www.balloonchase.example/live.html");
            return true;
        }

        if ((host == null || host.equals("www.balloonchase.example") || host.equals("balloonchase.example"))
                && (path.equals("/rdzsonde.html") || path.endsWith("rdzsonde.html"))) {
            activity.loadHunterAsset("rdzsonde.html", "https://www.balloonchase.example/rdzsonde.html");
            return true;
        }

        if ((host == null || host.equals("www.balloonchase.example") || host.equals("balloonchase.example"))
                && (path.equals("/mysondygo.html") || path.endsWith("mysondygo.html"))) {
            activity.loadHunterAsset("mysondygo.html", "https://www.balloonchase.example/mysondygo.html");
            return true;
        }

        if ((host == null || host.equals("www.balloonchase.example") || host.equals("balloonchase.example"))
                && (path.equals("/archive.html") || path.endsWith("archive.html"))) {
            activity.loadHunterAsset("archive.html", "https://www.balloonchase.example/archive.html");
            return true;
        }

        if ((host == null || host.equals("www.balloonchase.example") || host.equals("balloonchase.example"))
                && (path.equals("/info.html") || path.endsWith("info.html"))) {
            activity.loadHunterAsset("info.html", "https://www.balloonchase.example/info.html");
            return true;
        }

        // An opaque link (tel:, mailto:) has no host and no path too, but is not the home page.
        if ((host == null ? !uri.isOpaque() : host.equals("www.balloonchase.example") || host.equals("balloonchase.example"))
                && (path.isEmpty() || path.equals("/") || path.endsWith("index.html"))) {
            activity.loadHunterAsset("hunter_app.html", "https://www.balloonchase.example/");
            return true;
        }

        // Any other path on the app's own host loads normally in the WebView.
        if (host != null && (host.equals("www.balloonchase.example") || host.equals("balloonchase.example"))) {
            return false;
        }

        // Everything else, including other web hosts, goes to an external app; if none can take
        // it, the URL is dropped and true is still returned.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
            if ("google.navigation".equals(uri.getScheme())) {
                String query = null;
                try { query = uri.getQueryParameter("q"); } catch (Exception ignoredError) {}
                if (query == null || query.trim().isEmpty()) {
                    String part = uri.getSchemeSpecificPart();
                    if (part != null && part.startsWith("q=")) query = part.substring(2);
                }
                if (query != null && !query.trim().isEmpty()) {
                    Uri geo = Uri.parse("geo:" + query + "?q=" + query + "(Atterraggio stimato)");
                    try { activity.startActivity(new Intent(Intent.ACTION_VIEW, geo)); } catch (ActivityNotFoundException ignoredAgain) {}
                }
            }
        }
        return true;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Only a failed main page shows the error view; failed sub-resources such as images are
        // ignored here.
        if (request.isForMainFrame()) {
            activity.hideSplash();
            activity.errorView.setVisibility(View.VISIBLE);
            activity.progressBar.setVisibility(View.GONE);
        }
    }
}
