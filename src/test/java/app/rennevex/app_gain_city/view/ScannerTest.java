/*
 * Exercises the barcode scanner reached from the "Scan" button inside the cart menu item's action
 * view. Tapping it adds BarcodeReaderFragment under the tag "Barcode-reader" and requests the
 * camera with request code 2; the answer is fed back through onRequestPermissionsResult. frame()
 * draws a ZXing-encoded QR code into a white NV21 preview buffer and pushes it through the shadow
 * camera's preview callback, so the fragment decodes it as it would a real camera frame. The tests
 * cover four cases: a code for the shop's own site loads its page and releases the camera, another
 * site's code shows barcode_error, refusal shows barcode_failure, and offline shows the
 * no-internet dialog with no fragment added.
 */
package app.rennevex.app_gain_city.view;

import static app.rennevex.app_gain_city.TestSupport.lastUrl;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.view.View;

import app.rennevex.app_gain_city.Barcode.BarcodeReaderFragment;
import app.rennevex.app_gain_city.R;
import app.rennevex.app_gain_city.TestSupport;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        a = TestSupport.launch();
    }

    private BarcodeReaderFragment tapScan() throws Exception {
        ArrayList<View> scan = new ArrayList<>();
        // The control is found by its visible text "Scan", so a change to that label breaks every
        // test here.
        a.optionsMenu.findItem(R.id.action_cart).getActionView().findViewsWithText(scan, "Scan", View.FIND_VIEWS_WITH_TEXT);
        scan.get(0).performClick();
        // The condition is already true; the call is made for waitUntil's own work before
        // checking, so the fragment added by the click can be found by tag.
        TestSupport.waitUntil(() -> true);
        return (BarcodeReaderFragment) a.getSupportFragmentManager().findFragmentByTag("Barcode-reader");
    }

    private void answer(int result) {
        // Code 2 matches the request code asserted in shopQrCodeLoadsItsPage.
        a.onRequestPermissionsResult(2, new String[]{CAMERA}, new int[]{result});
    }

    // QR code of text as the NV21 frame of the fragment's camera
    private Camera frame(BarcodeReaderFragment f, String text) throws Exception {
        // Reads the fragment's private "camera" field by name, so renaming that field breaks this
        // helper.
        Camera cam = ReflectionHelpers.getField(f, "camera");
        Camera.Size s = cam.getParameters().getPreviewSize();
        // NV21 holds a full-size luminance plane plus interleaved chroma at a quarter size each;
        // for example, 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[s.width * s.height * 3 / 2];
        // Every byte set to 255 gives a white luminance plane, which is the blank frame used when
        // text is null.
        java.util.Arrays.fill(nv21, (byte) 255);
        if (text != null) {
            BitMatrix m = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    if (m.get(x, y)) nv21[(y + 90) * s.width + x + 170] = 0;
        }
        shadowOf(cam).invokePreviewCallback(nv21);
        return cam;
    }

    private String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog was made or the latest one is closed.
        return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
    }

    @Test
    public void shopQrCodeLoadsItsPage() throws Exception {
        BarcodeReaderFragment f = tapScan();
        assertTrue(f.isAdded());
        assertEquals("Barcode-reader", a.getSupportFragmentManager().getBackStackEntryAt(0).getName());
        PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(2, req.requestCode);
        assertArrayEquals(new String[]{CAMERA}, req.requestedPermissions);
        // The grant is recorded on the application's shadow so that a permission check made after
        // the answer agrees with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        answer(PackageManager.PERMISSION_GRANTED);
        // A blank frame decodes to nothing and must raise no dialog.
        Camera cam = frame(f, null);
        assertNull(dialogMessage());
        String url = "https://www.shop.example/product/tea-500g.html";
        frame(f, url);
        TestSupport.waitUntil(() -> url.equals(lastUrl(a)));
        // A successful scan must release the camera as well as load the page.
        assertTrue(shadowOf(cam).isReleased());
    }

    @Test
    public void codeOfAnotherSiteShowsError() throws Exception {
        // The permission is granted before the tap, so this test calls no answer() before feeding
        // a frame.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        frame(tapScan(), "https://www.othershop.example/product/tea.html");
        assertEquals(a.getString(R.string.barcode_error), dialogMessage());
    }

    @Test
    public void refusedPermissionShowsFailure() throws Exception {
        tapScan();
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(a.getString(R.string.barcode_failure), dialogMessage());
    }

    @Test
    public void offlineShowsNoInternetInstead() throws Exception {
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline, the click shows the dialog instead and no fragment is added, so the lookup
        // returns null.
        assertNull(tapScan());
        assertEquals(a.getString(R.string.noInternetDialog), dialogMessage());
    }
}
