/*
 * Covers MainActivity's WebView handling: the spinner dialog each action shows and that the finish
 * of its page dismisses it. It also covers the URLs kept in the session, links sent outside or to
 * the login screen, offline and load-error handling, and the back key. Robolectric does no real
 * page loading, so the tests call the WebViewClient callbacks themselves with the URL the activity
 * would have reached. signIn fills the login form and waits for the loginPost request, leaving the
 * session logged in for the tests that use it.
 */
package app.rennevex.app_gain_city.view;

import static app.rennevex.app_gain_city.TestSupport.lastUrl;
import static app.rennevex.app_gain_city.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.rennevex.app_gain_city.AppGlobals;
import app.rennevex.app_gain_city.R;
import app.rennevex.app_gain_city.TestSupport;
import app.rennevex.app_gain_city.network.model.TreeNode;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    static final String SHOP = "https://www.shop.example/";
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        AppGlobals.pendingUrl = "";
        // These static flags outlive each test and are cleared so that no earlier test's account
        // or order state carries over.
        AppGlobals.refreshAccount = AppGlobals.accountChanged = AppGlobals.orderPlaced = false;
        a = TestSupport.launch();
        // Runs the tasks posted during launch so the tests start from a settled activity.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    WebView wv() {
        return TestSupport.web(a).webView;
    }

    WebViewClient client() {
        return wv().getWebViewClient();
    }

    void finish(String url) {
        client().onPageFinished(wv(), url);
    }

    boolean override(String url) {
        Object req = Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, args) ->
                        m.getName().equals("getUrl") ? Uri.parse(url)
                                : m.getReturnType() == boolean.class ? (Object) (m.getName().equals("isForMainFrame")) : null);
        // Uses the request-based overload; offlinePageDropsSpinnersAndInterruptedLoginPost also
        // calls the older String overload directly.
        return client().shouldOverrideUrlLoading(wv(), (WebResourceRequest) req);
    }

    boolean anySpinner() throws Exception {
        // Every SpinnerDialog-typed field is checked, so new spinners are covered without changes
        // here; f.get needs the fields to be readable from this package, since setAccessible is
        // never called.
        for (Field f : MainActivity.class.getDeclaredFields()) {
            if (f.getType() == MainActivity.SpinnerDialog.class && ((Dialog) f.get(a)).isShowing()) {
                return true;
            }
        }
        return false;
    }

    void offline() {
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    String latestAlert() {
        // String.valueOf turns a missing message into the text "null" instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    void signIn() throws Exception {
        a.emailField.setText("member@examplestore.example");
        a.passwordField.setText("member123");
        a.findViewById(R.id.email_sign_in_button).performClick();
        waitUntil(() -> lastUrl(a).startsWith(SHOP + "customer/account/loginPost"));
        assertTrue(a.session.isLoggedIn());
    }

    @Test
    public void startAndHomePageLeaveNoSpinnerAndSaveUrls() throws Exception {
        assertEquals(SHOP, lastUrl(a));
        assertTrue(a.startupDialog.isShowing());
        finish(SHOP);
        assertFalse(anySpinner());
        assertEquals(SHOP, a.session.getLastUrl());
        // getLastUrl follows every finished page, while getLastUrlExceptLogin skips the login
        // page, so after cart then login the two differ.
        finish(SHOP + "checkout/cart/");
        finish(SHOP + "customer/account/login/");
        assertEquals(SHOP + "customer/account/login/", a.session.getLastUrl());
        assertEquals(SHOP + "checkout/cart/", a.session.getLastUrlExceptLogin());
    }

    void spins(Runnable act, Dialog d, String page) {
        // Runs the action, then the posted tasks, then expects the dialog until its page finishes;
        // the page is the failure message.
        act.run();
        idle();
        assertTrue(d.isShowing());
        finish(page);
        assertFalse(page, d.isShowing());
    }

    @Test
    public void eachSpinnerGoesWhenItsPageFinishes() throws Exception {
        finish(SHOP);
        signIn();
        // The action is empty because signIn already left the login spinner showing, and the
        // loginPost page closes it.
        spins(() -> {}, a.loginDialog, lastUrl(a));
        spins(() -> a.showMemCard(null), a.accountDialog, SHOP + "customer/account/");
        // Waits until the menu has loaded and the refresh layout has been taken off the screen.
        waitUntil(() -> a.refreshLayout.getParent() == null && a.menuListView.getAdapter() != null);
        int pos = 0;
        // Walks the menu adapter to the "New Arrivals" entry; if that label is missing, the walk
        // runs off the end and throws.
        while (!((TreeNode) a.menuListView.getAdapter().getItem(pos)).getLabel().equals("New Arrivals")) {
            pos++;
        }
        final int leaf = pos;
        spins(() -> a.menuListView.performItemClick(null, leaf, 0), a.familyCardDialog, SHOP + "new-arrivals.html");
        spins(() -> a.btnLogout(null), a.logoutDialog, SHOP);
        assertFalse(a.session.isLoggedIn());
        spins(() -> a.createaccount(null), a.signupDialog, SHOP + "customer/account/create/");
        spins(a::openHomePage, a.homeDialog, SHOP);
        CookieManager.getInstance().setCookie(SHOP, "s=1");
        // The search URL must not be overridden (false), so the WebView loads it and the search
        // spinner shows.
        spins(() -> assertFalse(override(SHOP + "catalogsearch/result/?q=tv")), a.searchDialog, SHOP + "catalogsearch/result/?q=tv");
    }

    @Test
    public void loginPageOpensLoginScreenAndYoutubeOpensOutside() throws Exception {
        // A video-site link is overridden and handed to an outside ACTION_VIEW activity.
        assertTrue(override("https://www.youtube.com/watch?v=x1"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://www.youtube.com/watch?v=x1", next.getDataString());
        signIn();
        // Loading the login page while signed in is overridden, so it shows LoginFragment and ends
        // the session.
        assertTrue(override(SHOP + "customer/account/login/"));
        idle();
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("LoginFragment").isVisible());
        assertFalse(a.session.isLoggedIn());
    }

    @Test
    public void offlinePageDropsSpinnersAndInterruptedLoginPost() throws Exception {
        signIn();
        offline();
        a.accountDialog.show();
        // Offline, the account page is dropped, so the spinner closes and the signed-in session
        // ends.
        override(SHOP + "customer/account/");
        assertFalse(a.session.isLoggedIn() || a.accountDialog.isShowing());
        a.accountDialog.show();
        client().shouldOverrideUrlLoading(wv(), SHOP + "customer/account/"); // older devices' form
        assertFalse(a.accountDialog.isShowing());
        assertEquals(a.getString(R.string.noInternetDialog), latestAlert());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        a.viewAccount(null);
        assertFalse(a.accountDialog.isShowing());
        assertEquals(a.getString(R.string.noInternetDialog), latestAlert());
    }

    void error(String description, int text, int imageVisibility) throws Exception {
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the description text is what picks the message
        // and whether the no-internet image shows.
        client().onReceivedError(wv(), -2, description, SHOP);
        idle();
        assertFalse(anySpinner());
        View v = a.getSupportFragmentManager().findFragmentByTag("ErrorFragment").getView();
        assertEquals(a.getString(text), ((TextView) v.findViewById(R.id.errText)).getText().toString());
        assertEquals(imageVisibility, v.findViewById(R.id.no_iternet_img).getVisibility());
    }

    @Test
    public void loadErrorShowsErrorScreenAndBackLeaves() throws Exception {
        error("net::ERR_INTERNET_DISCONNECTED", R.string.no_internet, View.VISIBLE);
        // From the error screen, goHome loads the home page again.
        a.goHome(null);
        idle();
        assertEquals(SHOP, lastUrl(a));
        a.createaccount(null);
        error("net::ERR_NAME_NOT_RESOLVED", R.string.error_occured, View.INVISIBLE);
        // Back on the error screen finishes the activity instead of walking history.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void backClosesDrawerThenWalksBackThenLeavesFromHome() throws Exception {
        a.showCart(null);
        // With canGoBack true, a back press can walk history once the drawer is shut.
        shadowOf(wv()).setCanGoBack(true);
        a.drawerLayout.openDrawer(GravityCompat.START, false);
        // The first back press closes the drawer only; the loop runs about a second of the close
        // animation in 50 steps of 20 ms so isDrawerOpen reads false.
        a.onBackPressed();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            a.drawerLayout.computeScroll();
        }
        assertFalse(a.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertEquals(0, shadowOf(wv()).getGoBackInvocations());
        a.onBackPressed();
        assertEquals(1, shadowOf(wv()).getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.goHome(null);
        // From the home page, back finishes the activity even though canGoBack is still true.
        a.onBackPressed();
        assertEquals(1, shadowOf(wv()).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }
}
