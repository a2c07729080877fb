/*
 * Tests the family card opened from the drawer after a sign-in: the member details, the QR and
 * Code 128 images decoded back to text, a refresh after the server data changes, three ways to
 * close it, and the error paths for a user with no card, an unavailable service and a refused
 * token. open() signs in as a user named by one word, marks the account page finished and taps the
 * card entry, and cardState checks the orientation, action bar and drawer lock that the card
 * switches. The server's data folder and AppGlobals.pendingPhone are shared statics, so setUp
 * records or resets them and tearDown restores the folder.
 */
package app.rennevex.app_gain_city.view;

import static app.rennevex.app_gain_city.TestSupport.lastUrl;
import static app.rennevex.app_gain_city.TestSupport.waitUntil;
import static app.rennevex.app_gain_city.TestSupport.web;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.rennevex.app_gain_city.AppGlobals;
import app.rennevex.app_gain_city.R;
import app.rennevex.app_gain_city.TestSupport;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FamilyCardTest {
    static final String SHOP = "https://www.shop.example/";
    /**
     * Gives each test its own folder for edited server data; the folder is deleted when the test
     * ends.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    ActivityController<MainActivity> ctl;
    MainActivity a;
    /**
     * The server's original data folder, kept so tearDown can point the server back at it after a
     * test swaps in edited copies.
     */
    File data;

    @Before
    public void setUp() throws Exception {
        data = TestSupport.server().dataDir;
        AppGlobals.pendingPhone = "";
    }

    @After
    public void tearDown() throws Exception {
        // Restores the folder even when a test fails, so later tests never read edited data; ctl
        // is set only by open(), so every test must call it.
        TestSupport.server().dataDir = data;
        ctl.pause().stop().destroy();
    }

    /**
     * The e-mail is who plus the shop domain and the password is who + "123", so "member" signs in
     * with "member123". The account page is marked finished only after a bearer token exists, then
     * the card entry is tapped.
     */
    void open(String who) throws Exception {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        ((EditText) a.findViewById(R.id.email)).setText(who + "@examplestore.example");
        ((EditText) a.findViewById(R.id.password)).setText(who + "123");
        a.findViewById(R.id.email_sign_in_button).performClick();
        waitUntil(() -> AppGlobals.authToken.startsWith("Bearer "));
        web(a).webView.getWebViewClient().onPageFinished(web(a).webView, SHOP + "customer/account/");
        clickCard();
    }

    void clickCard() {
        ArrayList<View> out = new ArrayList<>();
        // findViewsWithText matches text case-insensitively as a substring and the first match is
        // taken; performClick returns true only when a click listener ran, so the assertion shows
        // the entry is wired.
        a.findViewById(R.id.menu_layout).findViewsWithText(out, "Family card", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(out.get(0).performClick());
    }

    FamilyCardFragment card() {
        return (FamilyCardFragment) a.getSupportFragmentManager().findFragmentByTag("FamilyCardFragment");
    }

    boolean cardShown() {
        // The card counts as shown only once the fragment is visible and the loading dialog has
        // closed, so waiting on it also waits for the fetch to end.
        return card() != null && card().isVisible() && !a.familyCardDialog.isShowing();
    }

    String text(int id) {
        return ((TextView) card().getView().findViewById(id)).getText().toString();
    }

    Result read(int id) throws Exception {
        // Copies the ImageView's bitmap into a width×height array of ARGB pixels, binarizes it
        // with HybridBinarizer and lets MultiFormatReader detect the format; an unreadable image
        // makes decode throw, which fails the test.
        Bitmap b = ((BitmapDrawable) ((ImageView) card().getView().findViewById(id)).getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))));
    }

    void cardState(boolean open) {
        // An open card forces landscape, hides the action bar and locks the drawer closed; a
        // closed card brings back portrait, the action bar and an unlocked drawer.
        assertEquals(open ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                a.getRequestedOrientation());
        assertEquals(!open, a.getSupportActionBar().isShowing());
        assertEquals(open ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED,
                a.drawerLayout.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void memberCardShowsDetailsAndCodesAndRefreshes() throws Exception {
        open("member");
        waitUntil(this::cardShown);
        cardState(true);
        assertEquals("Tan Mei Ling", text(R.id.txtName));
        assertEquals("8800123456", text(R.id.txtMembershipNo));
        assertEquals("1250", text(R.id.txtloyaltyPoints));
        assertEquals("300 points will expire on 31 Dec 2025", text(R.id.txtExpiry));
        assertEquals(View.VISIBLE, card().getView().findViewById(R.id.Expiryll).getVisibility());
        // Both images must decode to the membership number, each in its own format.
        Result qr = read(R.id.generatedQR), bar = read(R.id.generatedBarcode);
        assertEquals(BarcodeFormat.QR_CODE, qr.getBarcodeFormat());
        assertEquals("8800123456", qr.getText());
        assertEquals(BarcodeFormat.CODE_128, bar.getBarcodeFormat());
        assertEquals("8800123456", bar.getText());

        // refresh: new points, none expiring
        File dir = tmp.newFolder();
        // Copies every data file into the temp folder, changing only the quoted JSON strings
        // "1250" to "1300" and "300" to "0", so bare numbers elsewhere are untouched; the server
        // is then pointed at the copy.
        for (File f : data.listFiles()) {
            Files.write(new File(dir, f.getName()).toPath(), new String(Files.readAllBytes(f.toPath()), "UTF-8")
                    .replace("\"1250\"", "\"1300\"").replace("\"300\"", "\"0\"").getBytes("UTF-8"));
        }
        TestSupport.server().dataDir = dir;
        // The refresh must reuse the current token, so it is saved for the comparison after the
        // new points appear.
        String token = AppGlobals.authToken;
        card().getView().findViewById(R.id.btnRefreshFamCard).performClick();
        waitUntil(() -> text(R.id.txtloyaltyPoints).equals("1300") && !a.familyCardDialog.isShowing());
        // With zero points expiring, the expiry row is hidden instead of showing a zero count.
        assertEquals(View.GONE, card().getView().findViewById(R.id.Expiryll).getVisibility());
        assertEquals(token, AppGlobals.authToken);
    }

    @Test
    public void closeBackAndFaqCloseTheCard() throws Exception {
        open("member");
        // Three rounds close the card in different ways: round 0 with the Close button while a
        // fetch is still pending, round 1 with the back key, and round 2 with the FAQ button. The
        // card is reopened after rounds 0 and 1 only.
        for (int i = 0; i < 3; i++) {
            waitUntil(this::cardShown);
            View v = card().getView();
            if (i == 0) { // the timer's refresh still on its way when the card closes
                card().fetchFamilyCard();
            }
            if (i == 1) {
                a.onBackPressed();
            } else {
                ArrayList<View> out = new ArrayList<>();
                v.findViewsWithText(out, i == 0 ? "Close" : "FAQ", View.FIND_VIEWS_WITH_TEXT);
                out.get(0).performClick();
            }
            // Runs the queued main-looper work so the fragment removal completes before the
            // assertions read it.
            shadowOf(a.getMainLooper()).idle();
            assertFalse(card() != null && card().isAdded());
            cardState(false);
            // Close and back return to the account page, while FAQ loads the FAQ page at its
            // family card anchor.
            assertEquals(i == 2 ? SHOP + "customer-service/faq#familycardmembership" : SHOP + "customer/account/",
                    lastUrl(a));
            if (i < 2) {
                clickCard();
            }
        }
        // After FAQ the loading dialog stays up until the FAQ page finishes.
        assertTrue(a.familyCardDialog.isShowing());
        web(a).webView.getWebViewClient().onPageFinished(web(a).webView, lastUrl(a));
        assertFalse(a.familyCardDialog.isShowing());
    }

    @Test
    public void nullCustomerDialogCallsAndMails() throws Exception {
        open("nocard");
        // The "nocard" user gets an alert dialog instead of the card, and no card fragment is ever
        // added.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(a.familyCardDialog.isShowing());
        assertNull(card());
        TextView msg = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        Spanned s = (Spanned) msg.getText();
        // For each link text, finds its offset in the message and clicks the first ClickableSpan
        // covering it. The phone link requests CALL_PHONE with request code 4 and keeps the number
        // with its spaces removed in pendingPhone; the mail link opens a chooser around an
        // ACTION_SENDTO intent for the address.
        for (String link : new String[] {"+65 5550 1234", "support@examplestore.example"}) {
            int i = s.toString().indexOf(link);
            s.getSpans(i, i + link.length(), ClickableSpan.class)[0].onClick(msg);
        }
        assertEquals(4, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("+6555501234", AppGlobals.pendingPhone);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@examplestore.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void apiNotAvailableShowsToast() throws Exception {
        open("offline");
        // The null check comes first because getTextOfLatestToast returns null until a toast has
        // been shown.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Service is not available"));
        assertFalse(a.familyCardDialog.isShowing());
        assertNull(card());
    }

    @Test
    public void refusedTokenRetriesSignInThenSignsOut() throws Exception {
        // For the "expired" user the card call is refused, so the app signs in again, which yields
        // a new token, and shows tryAgain without opening the card.
        open("expired");
        String token = AppGlobals.authToken;
        waitUntil(() -> a.getString(R.string.tryAgain).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AppGlobals.authToken.startsWith("Bearer ") && !AppGlobals.authToken.equals(token));
        assertNull(card());
        // With the activity's kept password set to "wrong", the next refused call's sign-in also
        // fails, so the app loads the logout page and clears both loggedIn and the token.
        a.password = "wrong";
        clickCard();
        waitUntil(() -> lastUrl(a).equals(SHOP + "customer/account/logout/"));
        assertFalse(AppGlobals.loggedIn);
        assertEquals("", AppGlobals.authToken);
    }
}
