/*
 * Checks the start-up version check in MainActivity against the version.json served by the stub
 * server. setUp copies the three other files fetched at start into a temporary folder and points
 * the shared server there, so each test can write or delete version.json freely; tearDown points
 * it back. start() writes the answer, builds the activity, then runs an empty AsyncTask and waits
 * for it. AsyncTask's default executor is serial, so that task ends after any task queued before
 * it. A negative minimum shows a closing dialog, and only a minimum above the app's version asks
 * for an update.
 */
package app.rennevex.app_gain_city.view;

import static app.rennevex.app_gain_city.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import app.rennevex.app_gain_city.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File data;
    private File dir;

    @Before
    public void setUp() throws Exception {
        data = TestSupport.server().dataDir;
        dir = tmp.newFolder();
        for (String f : new String[] {"customers.json", "menu.json", "locations.json"}) {
            Files.copy(new File(data, f).toPath(), new File(dir, f).toPath());
        }
        TestSupport.server().dataDir = dir;
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.server().dataDir = data;
    }

    /** Starts MainActivity on this version answer (null: none) and waits for the check to end. */
    private MainActivity start(String answer) throws Exception {
        File f = new File(dir, "version.json");
        // Deleting first makes a null answer mean that no version.json is served at all.
        Files.deleteIfExists(f.toPath());
        if (answer != null) Files.write(f.toPath(), answer.getBytes("UTF-8"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... v) {
                return null;
            }
        }.execute();
        waitUntil(() -> after.getStatus() == AsyncTask.Status.FINISHED);
        return a;
    }

    @Test
    public void underConstructionClosesApp() throws Exception {
        // A minimum of -1 selects the under-construction case rather than an update.
        MainActivity a = start("{\"minAndroidVersionCode\": \"-1\"}");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("Example Store App is under construction", shadowOf(d).getMessage().toString());
        // The dialog cannot be cancelled, so its button is the only way out.
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void updateOnlyAboveThisVersion() throws Exception {
        // A minimum of 71, no file, an HTML page and a non-numeric value must all show no dialog.
        for (String answer : new String[] {"{\"minAndroidVersionCode\": \"71\"}", null, "<html>busy</html>",
                "{\"minAndroidVersionCode\": \"soon\"}"}) {
            start(answer);
            // The answer is the failure message, naming the case that showed a dialog. This loop
            // works only because no case shows one, since an earlier dialog would still be the
            // latest here.
            assertNull(answer, ShadowAlertDialog.getLatestAlertDialog());
        }
        MainActivity a = start("{\"minAndroidVersionCode\": \"72\"}");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update our app now to enjoy the latest features.", shadowOf(d).getMessage().toString());
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing able to open the store link, the first click starts nothing and the
        // activity stays.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());

        // Registering a handler for the store link lets the second click resolve it.
        Intent store = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=app.rennevex.app_gain_city"));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.android.vending";
        app.activityInfo.name = "Store";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(store, app);
        SecurityManager keep = System.getSecurityManager();
        String exit = null;
        // The replacement turns System.exit into a SecurityException so the test JVM keeps
        // running; the empty checkPermission lets every other check pass.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            System.setSecurityManager(keep);
        }
        // The second click opens the store listing, exits with status 0, and finishes the
        // activity.
        assertEquals("exit 0", exit);
        assertEquals(store.getData(), shadowOf(a).getNextStartedActivity().getData());
        assertTrue(a.isFinishing());
    }
}
