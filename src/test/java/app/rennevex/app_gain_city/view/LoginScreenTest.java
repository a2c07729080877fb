/*
 * Tests the full-screen LoginFragment that opens when the web view navigates to the login URL.
 * login() triggers it by passing a hand-built request to shouldOverrideUrlLoading and waits until
 * the fragment is visible; flow() sets AppGlobals.loginAction, signs in and checks that the action
 * was used up. Action 0 shows the signup spinner, action 1 shows a sign-in spinner that cannot be
 * cancelled and lasts until a later page, and other values sign in with no spinner. Further tests
 * cover field checks, lost connectivity, the password reset notice, the guest round trip and the
 * create-account and forgot-password links.
 */
package app.rennevex.app_gain_city.view;

import static app.rennevex.app_gain_city.TestSupport.lastUrl;
import static app.rennevex.app_gain_city.TestSupport.waitUntil;
import static app.rennevex.app_gain_city.TestSupport.web;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.rennevex.app_gain_city.AppGlobals;
import app.rennevex.app_gain_city.R;
import app.rennevex.app_gain_city.TestSupport;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    static final String LOGIN = "https://www.shop.example/customer/account/login/";
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        // Static values are reset before launching so every test's activity starts from the same
        // state.
        AppGlobals.pendingResetEmail = "";
        AppGlobals.currentScreen = 0;
        a = TestSupport.launch();
    }

    static WebResourceRequest request(final String url) {
        // Describes a main-frame GET with a user gesture, no redirect and no headers; only getUrl
        // carries the test's data.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    void finish(String url) {
        WebView v = web(a).webView;
        v.getWebViewClient().onPageFinished(v, url);
    }

    View login() throws Exception {
        WebView v = web(a).webView;
        // The client must return true, meaning the app handles the login URL itself instead of
        // loading it in the web view.
        assertTrue(v.getWebViewClient().shouldOverrideUrlLoading(v, request(LOGIN)));
        waitUntil(() -> screen() != null && screen().isVisible());
        return screen().getView();
    }

    LoginFragment screen() {
        return (LoginFragment) a.getSupportFragmentManager().findFragmentByTag("LoginFragment");
    }

    /**
     * Depth-first search for a Button whose text equals text exactly, returning the first match in
     * child order or null; other test classes reuse it.
     */
    static View button(View root, String text) {
        if (root instanceof Button && ((Button) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    void signIn(View s, String email, String password) {
        ((EditText) s.findViewById(R.id.email)).setText(email);
        ((EditText) s.findViewById(R.id.password)).setText(password);
        s.findViewById(R.id.email_sign_in_button).performClick();
    }

    void flow(int action, String password) {
        AppGlobals.loginAction = action;
        signIn(screen().getView(), "member@examplestore.example", password);
        // The click resets loginAction to -1 even when the password is refused, so each flow's
        // action is used only once.
        assertEquals(-1, AppGlobals.loginAction);
    }

    boolean signedIn() {
        // Signed in means the web view exists, it ended on the login post, the session says so and
        // the token is "Bearer" plus 32 hex digits.
        return TestSupport.web(a).webView != null && lastUrl(a).equals("https://www.shop.example/customer/account/loginPost") && a.session.isLoggedIn()
                && AppGlobals.authToken.matches("Bearer [0-9a-f]{32}");
    }

    @Test
    public void flow0ClearsSessionThenLoadsAccountWithToken() throws Exception {
        // Marks the session signed in and shows all four spinners, so opening the login screen
        // must close every spinner and sign the session out.
        a.session.setLoggedIn(true);
        Dialog[] spinners = {a.startupDialog, a.loginDialog, a.signupDialog, a.sessionDialog};
        for (Dialog d : spinners) d.show();
        View s = login();
        for (Dialog d : spinners) assertFalse(d.isShowing());
        assertFalse(a.session.isLoggedIn());
        // The green border carries the reset notice and is hidden when no reset e-mail is pending.
        assertEquals(View.GONE, s.findViewById(R.id.green_border).getVisibility());
        flow(0, "member123");
        assertTrue(a.signupDialog.isShowing());
        waitUntil(() -> signedIn());
        assertTrue(AppGlobals.activatedLogin);
        finish("https://www.shop.example/customer/account/");
        assertFalse(a.signupDialog.isShowing());
    }

    @Test
    public void flow1KeepsSpinnerUntilPageAfterLoginPost() throws Exception {
        login();
        flow(1, "member123");
        assertTrue(a.signInDialog.isShowing());
        assertFalse(shadowOf(a.signInDialog).isCancelable());
        waitUntil(() -> signedIn());
        // Finishing the login post page itself leaves the spinner up; only the page after it
        // closes the spinner.
        finish(lastUrl(a));
        assertTrue(a.signInDialog.isShowing());
        finish("https://www.shop.example/wishlist/");
        assertFalse(a.signInDialog.isShowing());
    }

    @Test
    public void otherFlowSignsInSilently() throws Exception {
        login();
        flow(7, "member123");
        assertFalse(a.signupDialog.isShowing() || a.signInDialog.isShowing());
        waitUntil(() -> signedIn());
        assertNotNull(a.findViewById(R.id.menu_logout_layout));
    }

    @Test
    public void refusedSignInLeavesNoSpinnerInAnyFlow() throws Exception {
        login();
        for (int action : new int[] {0, 1, 7}) {
            // Clears the previous round's toast so the wait sees this round's failure, not a stale
            // one.
            ShadowToast.reset();
            flow(action, "wrong");
            waitUntil(() -> a.getString(R.string.loginFailed).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(a.signupDialog.isShowing() || a.signInDialog.isShowing() || a.session.isLoggedIn());
            assertTrue(screen().isVisible());
        }
    }

    @Test
    public void fieldChecksStopTheSignIn() throws Exception {
        View s = login();
        AppGlobals.loginAction = 0;
        // An empty e-mail and a whitespace-only password both count as empty.
        signIn(s, "", " ");
        EditText email = s.findViewById(R.id.email), password = s.findViewById(R.id.password);
        assertEquals(a.getString(R.string.emptyEmail), email.getError().toString());
        assertEquals(a.getString(R.string.emptyPassword), password.getError().toString());
        signIn(s, "member@", "member123");
        assertEquals(a.getString(R.string.invalidEmail), email.getError().toString());
        // With no active network, valid fields show the noInternetDialog alert, and loginAction
        // stays 0 because the sign-in never starts.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        signIn(s, "member@examplestore.example", "member123");
        assertEquals(a.getString(R.string.noInternetDialog),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, AppGlobals.loginAction);
    }

    @Test
    public void resetNoticeShowsOnceAndBackKeyReturnsToLastPage() throws Exception {
        // Makes the sale page the last page, then calls the page bridge with a reset e-mail as a
        // page script would; the next login screen shows the notice, back returns to the sale
        // page, and a second login screen no longer shows it.
        finish("https://www.shop.example/sale/");
        ((WebFragment.JavascriptBridge) shadowOf(web(a).webView).getJavascriptInterface("MyJavaScriptInterface"))
                .getForgotPasswordEmail("someone@examplestore.example");
        View s = login();
        assertEquals(View.VISIBLE, s.findViewById(R.id.green_border).getVisibility());
        assertTrue(((TextView) s.findViewById(R.id.txtmessage)).getText().toString().contains("someone@examplestore.example"));
        a.onBackPressed();
        waitUntil(() -> screen() == null || !screen().isAdded());
        assertEquals("https://www.shop.example/sale/", lastUrl(a));
        assertEquals(View.GONE, login().findViewById(R.id.green_border).getVisibility());
    }

    @Test
    public void guestNoticeRoundTripThenCheckout() throws Exception {
        // Guest checkout first replaces the login screen with a notice; "Back to sign in" returns
        // with the guest layout shown, and continuing shows the signup spinner until the checkout
        // page finishes.
        button(login(), "Check out as guest").performClick();
        waitUntil(() -> screen() == null || !screen().isAdded());
        View notice = a.getSupportFragmentManager().findFragmentByTag("GuestNoticeFragment").getView();
        button(notice, "Back to sign in").performClick();
        waitUntil(() -> screen() != null && screen().isVisible());
        View guest = screen().getView().findViewById(R.id.guestLayout);
        assertEquals(View.VISIBLE, guest.getVisibility());
        button(guest, "Continue as guest").performClick();
        assertTrue(a.signupDialog.isShowing());
        waitUntil(() -> "https://www.shop.example/checkout/".equals(lastUrl(a)));
        finish("https://www.shop.example/checkout/");
        assertFalse(a.signupDialog.isShowing());
    }

    @Test
    public void createAccountAndForgotPasswordPagesDropSignupSpinner() throws Exception {
        // Each pair holds a button's text and the path handed to AppGlobals.buildUrl for the page
        // it should open.
        String[][] pages = {{"Create an account", "customer/account/create/"}, {"Forgot password?", "customer/account/forgotpassword/"}};
        for (String[] page : pages) {
            button(login(), page[0]).performClick();
            assertTrue(a.signupDialog.isShowing());
            String url = AppGlobals.buildUrl(page[1]);
            waitUntil(() -> url.equals(lastUrl(a)) && web(a).isVisible());
            finish(url);
            assertFalse(a.signupDialog.isShowing());
        }
    }
}
