/*
 * Drives the main activity's drawer sign-in form under Robolectric against the test server, then
 * checks the results: the form fields posted to the login page, the bearer token held in
 * AppGlobals, which drawer layout is inflated, and the progress dialogs and toasts. Each test
 * launches through start(), fills both fields and clicks through signIn(), and polls with
 * waitUntil until the asynchronous work lands. AppGlobals is static and is shared by every test,
 * so setUp resets savePassword each time. Two tests check single pieces directly: the token
 * request's form body, and the encrypted password in shared preferences.
 */
package app.rennevex.app_gain_city.view;

import static app.rennevex.app_gain_city.TestSupport.lastUrl;
import static app.rennevex.app_gain_city.TestSupport.posted;
import static app.rennevex.app_gain_city.TestSupport.waitUntil;
import static app.rennevex.app_gain_city.TestSupport.web;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;

import app.rennevex.app_gain_city.AppGlobals;
import app.rennevex.app_gain_city.CryptoHelper;
import app.rennevex.app_gain_city.R;
import app.rennevex.app_gain_city.TestSupport;
import app.rennevex.app_gain_city.network.client.ApiService;
import app.rennevex.app_gain_city.network.client.RetrofitClient;
import app.rennevex.app_gain_city.prefs.SessionPrefs;

import okhttp3.Request;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerSignInTest {
    /**
     * Signs in with "member123" in the tests below; the stored-login test pairs it with a password
     * the server refuses.
     */
    static final String MEMBER = "member@examplestore.example";
    // an e-mail address and a password with characters that a form encodes
    static final String LEE = "lee+shop@examplestore.example", LEE_PASSWORD = "lee&123+%";
    /**
     * The URL the web view ends on after a form sign-in; comparing lastUrl against it shows that
     * the post was made.
     */
    static final String LOGIN_POST = "https://www.shop.example/customer/account/loginPost";
    final Context app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> c;
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        // Runs before any activity starts so every test talks to the test server; savePassword is
        // reset here because a static value would otherwise carry the checkbox state over from an
        // earlier test.
        TestSupport.server();
        AppGlobals.savePassword = false;
    }

    /**
     * Launches through the package's launcher intent and runs create, start and resume; the
     * controller is kept in c so a test can pause, stop and destroy the activity and then call
     * start() again to model a fresh launch.
     */
    MainActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("app.rennevex.app_gain_city");
        c = Robolectric.buildActivity(MainActivity.class, launch).setup();
        return a = c.get();
    }

    EditText field(int id) {
        return (EditText) a.findViewById(id);
    }

    void signIn(String email, String password) {
        field(R.id.email).setText(email);
        field(R.id.password).setText(password);
        // Validation runs on this click, so any field errors read afterwards belong to the values
        // set just above.
        a.findViewById(R.id.email_sign_in_button).performClick();
    }

    boolean signedInDrawer() {
        // Both lookups are needed: the drawer counts as signed in only when the logout layout
        // exists and the login layout has been removed.
        return a.findViewById(R.id.menu_logout_layout) != null && a.findViewById(R.id.menu_login_layout) == null;
    }

    void pageFinished(String url) {
        // Calls the client's onPageFinished directly, so the activity reacts as if the page at url
        // had finished loading; tests use it to see spinners close.
        web(a).webView.getWebViewClient().onPageFinished(web(a).webView, url);
    }

    @Test
    public void savedPasswordSignsInAgainAtNextStart() throws Exception {
        // The password holds '&', '+' and '%', so getting it back unchanged from posted() shows
        // the form values survived encoding and decoding; the token must be "Bearer " followed by
        // exactly 32 lowercase hex digits.
        start().findViewById(R.id.chksavePassword).performClick();
        signIn(LEE, LEE_PASSWORD);
        waitUntil(() -> LOGIN_POST.equals(lastUrl(a)));
        assertEquals(LEE, posted(a, "login[username]"));
        assertEquals(LEE_PASSWORD, posted(a, "login[password]"));
        assertTrue(AppGlobals.authToken.matches("Bearer [0-9a-f]{32}"));
        assertTrue(signedInDrawer());
        assertTrue(a.session.isPasswordSaved());

        // Shared preferences outlive the destroyed activity, so the next start() behaves like the
        // next launch; firstToken is kept to prove the second launch fetched a new token instead
        // of reusing the old one.
        c.pause().stop().destroy();
        String firstToken = AppGlobals.authToken;
        start();
        // The web(a) null check comes first because the web fragment may not exist yet just after
        // start.
        waitUntil(() -> web(a) != null && LEE_PASSWORD.equals(posted(a, "login[password]")));
        assertEquals(LOGIN_POST, lastUrl(a));
        assertTrue(AppGlobals.authToken.startsWith("Bearer ") && !AppGlobals.authToken.equals(firstToken));
        assertTrue(signedInDrawer());
        // Both spinners stay up through the automatic sign-in and close only once the page that
        // follows the post finishes.
        assertTrue(a.sessionDialog.isShowing() && a.loginDialog.isShowing());
        pageFinished(lastUrl(a));
        assertFalse(a.sessionDialog.isShowing() || a.loginDialog.isShowing());
    }

    @Test
    public void tokenRequestCarriesCredentialsInItsBody() throws Exception {
        // request() builds the OkHttp request without sending it. The username arrives already
        // encoded and is not escaped again, while the raw password has '&' and '+' escaped, so
        // each value gets exactly one level of encoding; the null query shows the credentials
        // travel only in the body.
        Request r = RetrofitClient.getDefaultRetrofit().create(ApiService.class).getToken("lee%2Bshop", "lee&123+").request();
        assertNull(r.url().query());
        Buffer body = new Buffer();
        r.body().writeTo(body);
        assertEquals("username=lee%2Bshop&password=lee%26123%2B", body.readUtf8());
    }

    @Test
    public void refusedSavedPasswordAtStartDropsSpinners() throws Exception {
        // Stores a login whose password the server refuses, so the launch tries an automatic
        // sign-in that fails; after the loginFailed toast neither spinner may still be showing.
        new SessionPrefs(app).saveLogin(MEMBER, "changed-since", "Bearer old");
        start();
        waitUntil(() -> app.getString(R.string.loginFailed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.loginDialog.isShowing());
        assertFalse(a.sessionDialog.isShowing());
    }

    @Test
    public void blankAndMalformedFieldsShowErrors() throws Exception {
        start();
        // A single space counts as an empty e-mail, and both fields get their error from the same
        // click.
        signIn(" ", "");
        assertEquals(app.getString(R.string.emptyEmail), field(R.id.email).getError().toString());
        assertEquals(app.getString(R.string.emptyPassword), field(R.id.password).getError().toString());
        // An address with no '@' gets invalidEmail; the login dialog never opens because
        // validation stops the sign-in first.
        signIn("member.examplestore", "member123");
        assertEquals(app.getString(R.string.invalidEmail), field(R.id.email).getError().toString());
        assertFalse(a.loginDialog.isShowing());
    }

    @Test
    public void wrongPasswordStaysSignedOut() throws Exception {
        start();
        signIn(MEMBER, "wrong");
        waitUntil(() -> app.getString(R.string.loginFailed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.loginDialog.isShowing() || a.session.isLoggedIn() || signedInDrawer());
        // A refused sign-in leaves the token as the empty string, not null.
        assertEquals("", AppGlobals.authToken);
    }

    @Test
    public void signOutClearsSessionAndShowsForm() throws Exception {
        start();
        signIn(MEMBER, "member123");
        waitUntil(() -> a.session.isLoggedIn() && signedInDrawer());
        // Finds the "Sign out" button by its exact text inside the logout layout; the click loads
        // the logout page and swaps the login layout back in.
        LoginScreenTest.button(a.findViewById(R.id.menu_logout_layout), "Sign out").performClick();
        assertEquals("https://www.shop.example/customer/account/logout/", lastUrl(a));
        assertFalse(a.session.isLoggedIn() || signedInDrawer());
        assertNotNull(a.findViewById(R.id.menu_login_layout));
        assertEquals("", AppGlobals.authToken);
    }

    @Test
    public void sessionPrefsKeepsPasswordEncrypted() throws Exception {
        new SessionPrefs(app).saveLogin(MEMBER, "member123", "Bearer t");
        // Reads the raw value straight from the "RennevexPref" file. It must not contain the plain
        // password, yet Base64-decoding and decrypting it with CryptoHelper's key gives the
        // password back, and a new SessionPrefs reads it back the same way.
        String stored = app.getSharedPreferences("RennevexPref", 0).getString("password", "");
        assertFalse(stored.contains("member123"));
        assertEquals("member123", CryptoHelper.decrypt(Base64.decode(stored, 0), CryptoHelper.getSecretKey()));
        assertEquals("member123", new SessionPrefs(app).getPassword());
    }
}
