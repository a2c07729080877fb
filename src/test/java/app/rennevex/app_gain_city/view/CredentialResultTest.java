/*
 * Feeds MainActivity the results it gets back from the credentials API by calling onActivityResult
 * directly with request codes 1, 22 and 23. Each test checks the sign-in and the pending flags
 * that each result leaves behind.
 */
package app.rennevex.app_gain_city.view;

import static app.rennevex.app_gain_city.TestSupport.lastUrl;
import static app.rennevex.app_gain_city.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import app.rennevex.app_gain_city.AppGlobals;
import app.rennevex.app_gain_city.R;
import app.rennevex.app_gain_city.TestSupport;

import com.google.android.gms.auth.api.credentials.Credential;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CredentialResultTest {
    private MainActivity a;
    private final Credential picked = new Credential.Builder("member@examplestore.example")
            .setPassword("member123").build();

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        // Built without a launch intent, unlike TestSupport.launch.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void pickedCredentialSignsIn() throws Exception {
        // Signed out at the start, so the drawer has no logout layout.
        assertNull(a.findViewById(R.id.menu_logout_layout));
        // Code 23 with a picked credential, under the extra key the credentials API uses, starts a
        // sign-in with that id and password.
        a.onActivityResult(23, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.credentials.Credential", picked));
        assertTrue(a.loginDialog.isShowing());
        assertTrue(AppGlobals.credentialLogin);
        waitUntil(() -> AppGlobals.loggedIn);
        assertTrue(AppGlobals.authToken.matches("Bearer [0-9a-f]{32}"));
        // The web page is signed in too, by posting the same id and password as a login form.
        assertEquals("https://www.shop.example/customer/account/loginPost", lastUrl(a));
        assertEquals("member@examplestore.example", TestSupport.posted(a, "login[username]"));
        assertEquals("member123", TestSupport.posted(a, "login[password]"));
        assertNotNull(a.findViewById(R.id.menu_logout_layout));
        assertNull(a.findViewById(R.id.menu_login_layout));
        // The picked credential is kept here, not cleared as it is after a save result.
        assertSame(picked, a.credential);
    }

    @Test
    public void saveAndHintResultsClearState() {
        a.credential = picked;
        // Code 1 is the save result: cancelled clears the credential quietly, and OK clears it and
        // confirms with a toast.
        a.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertNull(a.credential);
        assertNull(ShadowToast.getTextOfLatestToast());
        a.credential = picked;
        a.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals("Credentials saved", ShadowToast.getTextOfLatestToast());
        assertNull(a.credential);

        a.credential = picked;
        a.credentialPending = true;
        a.saveHintPending = true;
        // A cancelled pick clears only credentialPending; the credential and the save hint stay,
        // and no credential sign-in starts.
        a.onActivityResult(23, Activity.RESULT_CANCELED, null);
        assertFalse(a.credentialPending);
        assertTrue(a.saveHintPending);
        assertSame(picked, a.credential);
        assertFalse(AppGlobals.credentialLogin);

        a.credentialPending = true;
        // Code 22 with OK clears both pending flags, even without data.
        a.onActivityResult(22, Activity.RESULT_OK, null);
        assertFalse(a.credentialPending);
        assertFalse(a.saveHintPending);
    }
}
