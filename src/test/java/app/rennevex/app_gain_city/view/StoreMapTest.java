/*
 * Tests StoreMapActivity, which downloads store locations from the stub server and fills
 * AppGlobals.stores and AppGlobals.storeItems. It shows them in two tabs, a map fragment with one
 * marker per store and a list. The static AppGlobals fields are reset before each test because the
 * activity writes them and they outlive it. open() builds the activity, waits for loading to end,
 * and picks out the StoreMapFragment. Permission prompts are answered through the activity-result
 * path that Robolectric uses for permission requests, and fix() feeds a GPS location through the
 * shadow LocationManager.
 */
package app.rennevex.app_gain_city.view;

import static app.rennevex.app_gain_city.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.rennevex.app_gain_city.AppGlobals;
import app.rennevex.app_gain_city.R;
import app.rennevex.app_gain_city.TestSupport;

import com.google.android.gms.maps.model.CameraPosition;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreMapTest {
    /**
     * The order matters, because answer() compares the requested names with assertArrayEquals.
     */
    private static final String[] LOC = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * These are the extras under which the permission request intent carries the requested names
     * and under which the results are returned.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private static final String[] CALL = {Manifest.permission.CALL_PHONE};
    private final Application app = RuntimeEnvironment.getApplication();
    private StoreMapActivity a;
    private StoreMapFragment map;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        // Reset each test, since the activity fills these statics and a previous test's markers,
        // destination or pending route would otherwise remain.
        AppGlobals.markers = new ArrayList<>();
        AppGlobals.currentLocation = null;
        AppGlobals.destination = null;
        AppGlobals.directionsPending = false;
        AppGlobals.storePager = null;
        AppGlobals.storeListAdapter = null;
        AppGlobals.phoneNumber = "";
    }

    @After
    public void tearDown() throws Exception {
        // The server object is shared, and failedDownloadLeavesTabsEmpty points it at an empty
        // folder, so the data folder is reset after every test.
        TestSupport.server().dataDir = new File("stubs/data");
    }

    private void open(boolean loaded) throws Exception {
        a = Robolectric.buildActivity(StoreMapActivity.class, new Intent(app, StoreMapActivity.class)).setup().get();
        // With loaded set to true, the wait also requires all five markers;
        // failedDownloadLeavesTabsEmpty passes false because no markers ever appear there.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && (!loaded || AppGlobals.markers.size() == 5));
        // Lets main-thread tasks posted with up to one second of delay run before the fragments
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof StoreMapFragment) map = (StoreMapFragment) f;
    }

    private void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Both timestamps are set to the present so the simulated location carries a current time.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(l);
        // Runs the listener callbacks queued on the main looper so the location is seen before the
        // helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        return (RecyclerView) a.findViewById(R.id.main_list);
    }

    private void tap(int position) {
        // findViewByPosition returns null for rows that are not laid out, so only on-screen
        // positions can be tapped.
        View row = list().getLayoutManager().findViewByPosition(position);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            list().dispatchTouchEvent(MotionEvent.obtain(t, t, action, row.getLeft() + 2, row.getTop() + 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String started() {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Each call consumes the next started intent and returns "action data", or null when
        // nothing was started.
        return i == null ? null : i.getAction() + " " + i.getData();
    }

    // the user answers the last prompt
    private void answer(String[] asked, int code, int result) {
        // The permission request is itself a started activity; taking it here means that started()
        // later sees only the starts that follow.
        Intent req = shadowOf(a).getNextStartedActivity();
        assertEquals(code, shadowOf(a).getLastRequestedPermission().requestCode);
        String[] names = req.getStringArrayExtra(NAMES);
        assertArrayEquals(asked, names);
        // A result of 0 is PERMISSION_GRANTED and -1 is denied; only a grant is recorded on the
        // application, so later permission checks agree.
        if (result == 0) shadowOf(app).grantPermissions(names);
        int[] r = new int[names.length];
        Arrays.fill(r, result);
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra(NAMES, names).putExtra(RESULTS, r));
    }

    private void assertCamera(double lat, double lng, float zoom) {
        CameraPosition c = AppGlobals.googleMap.getCameraPosition();
        // Joining the three values into one string makes a failure show all of them; the doubles
        // must match exactly.
        assertEquals(lat + "," + lng + "@" + zoom, c.target.latitude + "," + c.target.longitude + "@" + c.zoom);
    }

    @Test
    public void loadFillsListsTabsMapAndList() throws Exception {
        open(true);
        RecyclerView.Adapter<?> adapter = list().getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++)
            rows.append(AppGlobals.storeItems.get(i).getName()).append(':').append(adapter.getItemViewType(i)).append('|');
        // The view types read 3 for the about row, 2 for a section header, 0 for a title row and 1
        // for a store row, so the list is built from two sections of stores.
        assertEquals("About Store:3|Main Showrooms:2|title1:0|Example Store Jurong:1|Example Store Tampines:1|"
                + "Example Store Ang Mo Kio:1|Specialty Store:2|title1:0|Example Kitchen Gallery:1|Example Sleep Studio:1|", rows.toString());
        assertEquals(5, AppGlobals.stores.size());
        assertEquals("Example Kitchen Gallery", AppGlobals.stores.get(3).getName());
        TabLayout tabs = (TabLayout) a.findViewById(R.id.result_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("MAP VIEW", tabs.getTabAt(0).getText().toString());
        assertEquals("LIST VIEW", tabs.getTabAt(1).getText().toString());
        // Before any selection, the map sits on this target at zoom 10.
        assertCamera(1.3331, 103.7423, 10f);
        int[] colours = {R.color.store_list, R.color.textColorPrimary};
        for (int i = 0; i < 2; i++) {
            // Positions 3 and 4 are the first two store rows, after the about, header and title
            // rows, and match stores 0 and 1; their background colours alternate.
            View row = list().getLayoutManager().findViewByPosition(3 + i);
            assertEquals(AppGlobals.stores.get(i).getPhone(), ((TextView) row.findViewById(R.id.phone)).getText().toString());
            assertEquals(app.getColor(colours[i]), ((ColorDrawable) row.getBackground()).getColor());
        }
        boolean[] changed = {false};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });
        // Calling the store observer must notify the list adapter of the change.
        AppGlobals.storeObserver.onStoresChanged();
        assertTrue(changed[0]);
    }

    @Test
    public void storeRowTapCentresItsMarkerHeaderTapDoesNothing() throws Exception {
        open(true);
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
        // Tapping row 1, a header, changes neither the tab nor the camera; tapping row 4, which is
        // store 1, switches to the map tab and zooms to 15 on its marker.
        pager.setCurrentItem(1);
        tap(1);
        assertEquals(1, pager.getCurrentItem());
        assertCamera(1.3331, 103.7423, 10f);
        tap(4);
        assertEquals(0, pager.getCurrentItem());
        assertCamera(1.3536, 103.9446, 15f);
        assertEquals("Example Store Tampines", map.nameView.getText().toString());
    }

    @Test
    public void markerDetailAndRouteFromFix() throws Exception {
        shadowOf(app).grantPermissions(LOC);
        open(true);
        // The location must arrive before the route click; saddr prints it as 1.3,103.8 because
        // Double drops the trailing zero.
        fix(1.30, 103.80);
        // Marker 3 matches stores.get(3), the Kitchen Gallery checked in
        // loadFillsListsTabsMapAndList.
        AppGlobals.markers.get(3).showInfoWindow();
        assertEquals(View.VISIBLE, map.detailLayout.getVisibility());
        assertEquals("Example Kitchen Gallery", map.nameView.getText().toString());
        assertEquals("1 Harbourfront Walk, Singapore 098585", map.addressView.getText().toString());
        assertEquals("Tel:+65 5550 1004", map.phoneView.getText().toString());
        assertEquals("11:00am - 10:00pm", map.hoursView.getText().toString());
        a.findViewById(R.id.llroute).performClick();
        assertEquals("android.intent.action.VIEW http://maps.google.com/maps?f=d&hl=es&saddr=1.3,103.8&daddr=1.2644,103.8223", started());
    }

    @Test
    public void routeWithoutFixAsksLocationThenOpensOnceFixCame() throws Exception {
        open(true);
        // Refuses the location prompt (code 5) that the activity shows when it opens.
        answer(LOC, 5, -1);
        AppGlobals.markers.get(1).showInfoWindow();
        a.findViewById(R.id.llroute).performClick();
        // Granted but with no location yet, so the route shows the "Please try again." toast and
        // starts nothing.
        answer(LOC, 5, 0);
        assertEquals("Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(started());
        a.findViewById(R.id.llroute).performClick();
        // This time the location arrives before the grant, so the answer opens the route to marker
        // 1.
        fix(1.30, 103.80);
        answer(LOC, 5, 0);
        assertEquals("android.intent.action.VIEW http://maps.google.com/maps?f=d&hl=es&saddr=1.3,103.8&daddr=1.3536,103.9446", started());
    }

    @Test
    public void callAsksPhonePermissionRefusalShowsNotice() throws Exception {
        open(true);
        answer(LOC, 5, -1);
        AppGlobals.markers.get(0).showInfoWindow();
        a.findViewById(R.id.txtcall).performClick();
        // Refusing the call prompt (code 4) shows the no_call_permission alert and places no call.
        answer(CALL, 4, -1);
        assertEquals(app.getString(R.string.no_call_permission),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(started());
        a.findViewById(R.id.txtcall).performClick();
        answer(CALL, 4, 0);
        // After the grant, a second tap calls the number of marker 0.
        assertEquals("android.intent.action.CALL tel:+65 5550 1001", started());
    }

    @Test
    public void failedDownloadLeavesTabsEmpty() throws Exception {
        // An empty temporary folder makes the locations download fail.
        TestSupport.server().dataDir = Files.createTempDirectory("nolocations").toFile();
        open(false);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failed load leaves no tabs, no pager adapter and empty store lists.
        assertEquals(0, ((TabLayout) a.findViewById(R.id.result_tabs)).getTabCount());
        assertNull(((ViewPager) a.findViewById(R.id.viewpager)).getAdapter());
        assertTrue(AppGlobals.stores.isEmpty() && AppGlobals.storeItems.isEmpty());
    }
}
