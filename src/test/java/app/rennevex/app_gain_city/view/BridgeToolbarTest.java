/*
 * Drives MainActivity through the calls the web page makes on its JavaScript bridge and through
 * the toolbar actions. Each test then checks the pages loaded, dialogs shown, activities started
 * and permissions requested. Every test starts from a fresh launch against the stub server. Bridge
 * methods are called directly on the Java object with no script running, and idle() then runs
 * whatever they posted to the main thread.
 */
package app.rennevex.app_gain_city.view;

import static app.rennevex.app_gain_city.TestSupport.lastUrl;
import static app.rennevex.app_gain_city.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import app.rennevex.app_gain_city.AppGlobals;
import app.rennevex.app_gain_city.R;
import app.rennevex.app_gain_city.TestSupport;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeToolbarTest {
    static final String SHOP = "https://www.shop.example/";
    MainActivity a;
    WebFragment.JavascriptBridge bridge;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        // Cleared before launch so that startup does not go to a page left pending.
        AppGlobals.pendingUrl = "";
        a = TestSupport.launch();
        idle();
        // The bridge is the object the fragment registered under that name on its WebView.
        bridge = (WebFragment.JavascriptBridge) shadowOf(wv()).getJavascriptInterface("MyJavaScriptInterface");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    WebView wv() {
        return TestSupport.web(a).webView;
    }

    /** Toolbar actions, one row: 0 home, 1 cart (in its frame with the badge), 2 card, 3 scan, 4 search, 5 chat. */
    void tap(int action) {
        // All six actions live in the cart item's action view. The cart sits in a frame with its
        // badge, so the frame's first child is the one clicked. performClick returns true only
        // when a click listener is set, which the assertion checks.
        View v = ((ViewGroup) a.optionsMenu.findItem(R.id.action_cart).getActionView()).getChildAt(action);
        assertTrue((v instanceof ViewGroup ? ((ViewGroup) v).getChildAt(0) : v).performClick());
        idle();
    }

    /** Search bar: 0 text, 1 go, 2 close. */
    View searchBar(int child) {
        return ((ViewGroup) a.optionsMenu.findItem(R.id.searchBar).getActionView()).getChildAt(child);
    }

    /**
     * A dynamic proxy stands in for the request: getUrl returns the given URL, isForMainFrame
     * returns true, other boolean methods return false and the rest return null. The result is the
     * client's own answer, where true means the app handled the URL instead of the WebView.
     */
    static boolean override(WebView v, String url) {
        Object req = Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, args) ->
                        m.getName().equals("getUrl") ? Uri.parse(url)
                                : m.getReturnType() == boolean.class ? (Object) m.getName().equals("isForMainFrame") : null);
        return v.getWebViewClient().shouldOverrideUrlLoading(v, (WebResourceRequest) req);
    }

    void signIn() throws Exception {
        a.emailField.setText("member@examplestore.example");
        a.passwordField.setText("member123");
        // Ticking the box asks for the password to be saved, which the logout test later checks.
        a.savePasswordCheckBox.performClick();
        a.findViewById(R.id.email_sign_in_button).performClick();
        waitUntil(() -> a.session.isLoggedIn());
    }

    Intent started(String action) {
        // Drains the started-activity queue up to the first match; any intents passed over are
        // lost.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog was shown or it has been dismissed.
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void cartBadgeShowsCountCapsAt99AndHidesAtZero() {
        TextView badge = a.optionsMenu.findItem(R.id.action_cart).getActionView().findViewById(R.id.cart_badge);
        assertEquals(View.GONE, badge.getVisibility());
        bridge.setCartQuantity(3);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
        bridge.setCartQuantity(120);
        assertEquals("99+", badge.getText().toString());
        bridge.setCartQuantity(0);
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void storeLocationsAndCallUs() {
        bridge.storeLocations();
        assertEquals(StoreMapActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        String[] call = {Manifest.permission.CALL_PHONE};
        bridge.callUs("+6555501234");
        // The call needs CALL_PHONE, so the bridge asks with request code 4 and the call waits for
        // the result.
        assertEquals(4, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a.getApplication()).grantPermissions(call);
        a.onRequestPermissionsResult(4, call, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:+6555501234", started(Intent.ACTION_CALL).getDataString());
        shadowOf(a.getApplication()).denyPermissions(call);
        bridge.callUs("+6555501234");
        // On denial no call starts, and an alert explains why.
        a.onRequestPermissionsResult(4, call, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(started(Intent.ACTION_CALL));
        assertEquals(a.getString(R.string.no_call_permission), alert());
    }

    @Test
    public void logoutCallsFollowTheSession() throws Exception {
        signIn();
        assertTrue(a.session.isPasswordSaved());
        // While signed in, the web logout call shows no dialog.
        bridge.webviewlogout();
        assertFalse(a.logoutDialog.isShowing());
        // The native logout ends the session, drops the saved password, loads the home page and
        // shows the home dialog.
        bridge.nativelogout(SHOP + "customer/account/");
        assertFalse(a.session.isLoggedIn());
        assertFalse(a.session.isPasswordSaved());
        assertTrue(a.homeDialog.isShowing());
        assertEquals(SHOP, lastUrl(a));
        // Once signed out, the web logout call shows the logout dialog and loads the logout page.
        bridge.webviewlogout();
        assertTrue(a.logoutDialog.isShowing());
        assertEquals(SHOP + "customer/account/logout/", lastUrl(a));
    }

    @Test
    public void checkoutLoginOpensLoginScreenOnNextLoginPage() {
        WebView v = wv();
        AppGlobals.loginAction = -1;
        bridge.showcheckoutLogin();
        assertEquals(0, AppGlobals.loginAction);
        // The next login page is intercepted: the cart page loads instead, and the native login
        // screen opens without the session dialog.
        assertTrue(override(v, SHOP + "customer/account/login/"));
        assertEquals(SHOP + "checkout/cart/", shadowOf(v).getLastLoadedUrl());
        idle();
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("LoginFragment").isVisible());
        assertFalse(a.sessionDialog.isShowing());
    }

    @Test
    public void offlineCartAndCardShowNoInternetDialog() {
        bridge.addingToCart();
        assertNull(alert());
        // With no active network, isNetworkAvailable returns false from here on.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        bridge.addingToCart();
        assertEquals(a.getString(R.string.noInternetDialog), alert());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The card action checks the network before it shows the account dialog.
        tap(2);
        assertEquals(a.getString(R.string.noInternetDialog), alert());
        assertFalse(a.accountDialog.isShowing());
    }

    @Test
    public void toolbarHomeCartAndCard() throws Exception {
        tap(1);
        assertEquals(SHOP + "checkout/cart/", lastUrl(a));
        tap(0);
        assertEquals(SHOP, lastUrl(a));
        tap(2);
        // The drawer opens by animation, so this advances the clock in 20 ms steps for one second
        // and lets the drawer compute each step.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            a.drawerLayout.computeScroll();
        }
        assertTrue(a.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertEquals(SHOP, lastUrl(a));
        signIn();
        // When signed in, the card action shows the account dialog and loads the account page
        // instead of opening the drawer.
        tap(2);
        assertTrue(a.accountDialog.isShowing());
        assertEquals(SHOP + "customer/account/", lastUrl(a));
    }

    @Test
    public void searchBarTogglesAndSearches() {
        EditText text = (EditText) searchBar(0);
        tap(4);
        assertTrue(a.optionsMenu.findItem(R.id.searchBar).isVisible());
        // While the search bar shows, the first menu item is hidden, and closing the bar restores
        // it.
        assertFalse(a.optionsMenu.getItem(0).isVisible());
        shadowOf(a).setCurrentFocus(text);
        searchBar(2).performClick();
        assertFalse(a.optionsMenu.findItem(R.id.searchBar).isVisible());
        assertTrue(a.optionsMenu.getItem(0).isVisible());
        tap(4);
        // An empty query only shows a toast and leaves the page unchanged.
        assertTrue(searchBar(1).performClick());
        assertEquals("Please add search text!", ShadowToast.getTextOfLatestToast());
        assertEquals(SHOP, lastUrl(a));
        text.setText("rice cooker");
        // The query is percent-encoded into the search URL, with space as %20, and the search
        // dialog appears.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(SHOP + "catalogsearch/result/?q=rice%20cooker", lastUrl(a));
        assertTrue(a.searchDialog.isShowing());
        text.setText("tv");
        assertTrue(searchBar(1).performClick());
        assertEquals(SHOP + "catalogsearch/result/?q=tv", lastUrl(a));
    }

    @Test
    public void chatOpensChatScreenKeepingChatHostInside() {
        tap(5);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(PureChatWebViewActivity.class.getName(), chat.getComponent().getClassName());
        PureChatWebViewActivity c = Robolectric.buildActivity(PureChatWebViewActivity.class, chat).setup().get();
        WebView v = c.findViewById(R.id.webView);
        assertTrue(shadowOf(v).getLastLoadedUrl().startsWith("https://app.purechat.com/w/"));
        // Pages on the chat host stay in the WebView (false), while other hosts are taken over by
        // the app (true).
        assertFalse(override(v, "https://app.purechat.com/visitor/chat"));
        assertTrue(override(v, "https://elsewhere.example/"));
        // Finishing a page hides the progress bar.
        v.getWebViewClient().onPageFinished(v, "https://app.purechat.com/w/x");
        assertEquals(View.GONE, c.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sixActionsShowOnA360dpPhone() {
        View bar = a.findViewById(R.id.toolbar);
        int[] b = new int[2], v = new int[2];
        bar.getLocationInWindow(b);
        for (String name : new String[] {"Home", "Cart", "Card", "Scan", "Search", "Chat"}) {
            ArrayList<View> found = new ArrayList<>();
            bar.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
            View button = found.get(0);
            button.getLocationInWindow(v);
            assertTrue(name, button.isShown() && button.getWidth() > 0);
            assertTrue(name, v[0] >= b[0] && v[0] + button.getWidth() <= b[0] + bar.getWidth());
        }
    }
}
