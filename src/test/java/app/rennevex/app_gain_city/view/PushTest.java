/*
 * Drives the push-notification path end to end under Robolectric. A simulated Firebase message is
 * run through FCMIntentService, and the posted notification is inspected. Its tap intent is then
 * given to MainActivity either at launch or as a new intent to an already running activity. Each
 * tap test checks that the WebView was pointed at the pushed page and that the notification
 * spinner closes once that page starts. Other tests cover a stored sign-in, where the page waits
 * in AppGlobals.pendingUrl until login finishes, the offline dialog, and the topic subscription on
 * token refresh.
 */
package app.rennevex.app_gain_city.view;

import static app.rennevex.app_gain_city.TestSupport.lastUrl;
import static app.rennevex.app_gain_city.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.RemoteViews;
import android.widget.TextView;

import app.rennevex.app_gain_city.AppGlobals;
import app.rennevex.app_gain_city.FCM.FCMIntentService;
import app.rennevex.app_gain_city.FCM.MyInstanceIDListenerService;
import app.rennevex.app_gain_city.R;
import app.rennevex.app_gain_city.TestSupport;
import app.rennevex.app_gain_city.prefs.SessionPrefs;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    static final String URL = "https://www.shop.example/sale/weekend.html";
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Every test class here calls TestSupport.server() before any activity is built.
        TestSupport.server();
        // pendingUrl is static and outlives each test, so a URL parked by
        // launchWithImageWaitsForSignIn would otherwise leak into the next test.
        AppGlobals.pendingUrl = "";
    }

    // Firebase delivers a message; returns the notification's tap intent
    private Intent push() {
        // "text" becomes the notification body checked below, and "image" is the page the tap must
        // open.
        Intent data = new Intent(app, FCMIntentService.class).putExtra("text", "Weekend sale!").putExtra("image", URL);
        Robolectric.buildService(FCMIntentService.class, data).create().startCommand(0, 1);
        // 1234 is the id the service posts under; any other id returns null and the channel check
        // below would throw.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1234);
        assertEquals(app.getString(R.string.default_notification_channel_id), n.getChannelId());
        // The collapsed and the expanded layouts must both carry the same title and text.
        for (RemoteViews rv : new RemoteViews[]{n.contentView, n.bigContentView}) {
            View v = rv.apply(app, null);
            assertEquals("Example Store App", ((TextView) v.findViewById(R.id.notif_title)).getText().toString());
            assertEquals("Weekend sale!", ((TextView) v.findViewById(R.id.notif_content)).getText().toString());
        }
        // The saved intent inside the PendingIntent is what the platform would deliver on a tap.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        return tap;
    }

    private ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    // the page starting takes the notification spinner away
    private void pageStarts(MainActivity a, String url) {
        WebView w = TestSupport.web(a).webView;
        assertTrue(a.notificationDialog.isShowing());
        // Robolectric does no real page loading, so the client callback is invoked by hand to
        // stand for the load beginning.
        w.getWebViewClient().onPageStarted(w, url, null);
        assertFalse(a.notificationDialog.isShowing());
    }

    @Test
    public void tapWhileRunningLoadsPage() throws Exception {
        ActivityController<MainActivity> c = start(launcher());
        // newIntent sends the tap through the running activity's onNewIntent rather than a fresh
        // onCreate.
        c.newIntent(push());
        assertEquals(URL, lastUrl(c.get()));
        pageStarts(c.get(), URL);
    }

    @Test
    public void tapAtStartLoadsPage() throws Exception {
        MainActivity a = start(push()).get();
        assertEquals(URL, lastUrl(a));
        pageStarts(a, URL);
    }

    @Test
    public void launchWithImageWaitsForSignIn() throws Exception {
        // Stored credentials make MainActivity sign in before anything else.
        new SessionPrefs(app).saveLogin("member@examplestore.example", "member123", "");
        // A plain launcher start that carries the "image" extra, as a tap on a push does.
        MainActivity a = start(launcher().putExtra("image", URL)).get();
        // While sign-in is pending, the pushed URL is parked in AppGlobals instead of being
        // loaded.
        assertEquals(URL, AppGlobals.pendingUrl);
        waitUntil(() -> TestSupport.web(a) != null && lastUrl(a).contains("loginPost"));
        assertNotEquals(URL, lastUrl(a));
        WebView w = TestSupport.web(a).webView;
        // Finishing the loginPost page is what releases the parked URL; until then lastUrl stays
        // on loginPost.
        w.getWebViewClient().onPageFinished(w, lastUrl(a));
        assertEquals(URL, lastUrl(a));
        pageStarts(a, URL);
        // Once loaded, the parked URL is consumed, so a later login does not reopen it.
        assertEquals("", AppGlobals.pendingUrl);
    }

    @Test
    public void offlineTapShowsDialogWhoseOkLoadsWhenBack() throws Exception {
        ActivityController<MainActivity> c = start(launcher());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current online network info is kept so it can be restored later in the test.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network is how the app sees being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        c.newIntent(push());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.noInternetDialog), shadowOf(d).getMessage().toString());
        // Pressing OK while still offline keeps the dialog open and loads nothing.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(d.isShowing());
        assertNotEquals(URL, lastUrl(c.get()));
        shadowOf(cm).setActiveNetworkInfo(online);
        // After the network is back, the same OK button closes the dialog and loads the pushed
        // page.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        assertEquals(URL, lastUrl(c.get()));
    }

    @Test
    public void tokenRefreshSubscribesToTest() throws Exception {
        // Clearing first ensures that a "Test" topic found afterwards came from this service
        // start.
        FirebaseMessaging.getInstance().getTopics().clear();
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        // Waits because the subscription is not checked to be done when startCommand returns.
        waitUntil(() -> FirebaseMessaging.getInstance().getTopics().contains("Test"));
    }
}
