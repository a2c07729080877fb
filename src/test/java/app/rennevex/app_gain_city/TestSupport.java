/*
 * Helpers shared by the Robolectric tests. server() starts the stub store server the first time
 * and redirects the app's API and data URLs to it. launch() starts MainActivity from the launcher
 * intent, and waitUntil pumps the main looper until a condition holds. The other helpers read the
 * main web fragment's WebView state, and PostingWebView records a POST body so that posted can
 * read its fields. Call server() before launching, so the activity reads the redirected URLs.
 */
package app.rennevex.app_gain_city;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import app.rennevex.app_gain_city.network.client.RetrofitClient;
import app.rennevex.app_gain_city.view.MainActivity;
import app.rennevex.app_gain_city.view.WebFragment;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import storeserver.StoreServer;

/** Starts the stub store server once per test JVM and points the app's settings at it. */
public class TestSupport {
    public static StoreServer server;

    public static StoreServer server() throws IOException {
        if (server == null) {
            server = StoreServer.start(new File("stubs/data"));
            // shopUrl is left as is, so page URLs keep the shop address and tests compare against
            // it.
            RetrofitClient.baseUrl = server.url() + "rest/V1/";
            AppGlobals.versionUrl = server.url() + "mobileapi/android/version";
            AppGlobals.storeLocationsUrl = server.url() + "location.json";
        }
        return server;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            // Running the posted main-thread tasks delivers results that background work has
            // posted back.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The pause lets background threads progress between rounds; idle time comes on top of
            // the 500 × 20 ms.
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /** Starts MainActivity as the launcher does. */
    public static MainActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("app.rennevex.app_gain_city");
        // setup() takes the activity through create, start and resume, so its views and fragments
        // exist when it returns.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    public static WebFragment web(MainActivity activity) {
        return (WebFragment) activity.getSupportFragmentManager().findFragmentByTag("MainFragmentTag");
    }

    public static String lastUrl(MainActivity activity) {
        return shadowOf(web(activity).webView).getLastLoadedUrl();
    }

    /** Robolectric's WebView, which drops a POST: here it goes to the page and keeps the form (robolectric.properties). */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String form;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // Decoded with the default charset; posted then URL-decodes the individual fields.
            form = new String(postData);
            // Loading the target makes lastUrl report where the form was sent.
            loadUrl(url);
        }
    }

    /** A field of the form that the WebView posted last, decoded as a server reads it. */
    public static String posted(MainActivity activity, String field) throws IOException {
        String form = ((PostingWebView) Shadow.extract(web(activity).webView)).form;
        // Each pair splits at its first '=', so values may themselves contain '='. For example,
        // q=rice+cooker gives field q with value "rice cooker". A missing form or field returns
        // null.
        for (String pair : form == null ? new String[0] : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (URLDecoder.decode(kv[0], "UTF-8").equals(field)) {
                return URLDecoder.decode(kv[1], "UTF-8");
            }
        }
        return null;
    }
}
