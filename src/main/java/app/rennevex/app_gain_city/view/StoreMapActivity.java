/*
 * Shows store locations in two tabs, a map and a list, after downloading them as JSON in a
 * background task. onCreate empties the global store lists, shows a rotating spinner and starts
 * the task. When the download finishes, the main-thread callback fills the lists, builds the tabs
 * and notifies the global store observer. Permission results are routed by request code: 4 for
 * phone calls, 5 for location before directions, and 2 to the barcode reader fragment. The pending
 * call number and the directions flag sit in AppGlobals between a permission request and its
 * result.
 */
package app.rennevex.app_gain_city.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.rennevex.app_gain_city.AppGlobals;
import app.rennevex.app_gain_city.AppUtils;
import app.rennevex.app_gain_city.Barcode.BarcodeReaderFragment;
import app.rennevex.app_gain_city.R;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreMapActivity extends AppCompatActivity {
    Context context;
    /**
     * Static and shared by all instances; onDestroy clears it.
     */
    static View mapView;
    private StoreLoadTask loadTask;
    private SpinnerDialog dialog;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Static so the static setupViewPager can reach it; assigned in onCreate.
     */
    static FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_tabs);

        LayoutInflater.from(DefaultScaleContextWrapper.withDefaultFontScale(this));

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getSupportActionBar().show();
        Spannable word = new SpannableString("Store Location");

        // The span covers the whole title, so all of it is drawn black.
        word.setSpan(new ForegroundColorSpan(Color.BLACK), 0, word.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(word);
        Drawable upArrow;
        upArrow = getResources().getDrawable(R.drawable.ic_arrow_back);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;
        dialog = new SpinnerDialog(this, R.drawable.prg_spinner);
        // Both lists start empty on each creation, so the size check below always starts a fresh
        // download.
        AppGlobals.storeItems = new ArrayList<>();
        AppGlobals.stores = new ArrayList<>();

        fragmentManager = getSupportFragmentManager();
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.result_tabs);

        if (AppGlobals.storeItems.size() == 0) {
            String url = AppGlobals.storeLocationsUrl;
            // The activity is passed as context; onPreExecute and onStoresLoaded cast it back to
            // StoreMapActivity to reach the dialog.
            loadTask = new StoreLoadTask(context, url, this);
            loadTask.execute();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static void setupViewPager(ViewPager viewPager) {
        // The map is added first, so it is tab 0 and the list is tab 1; the titles become the tab
        // labels.
        TabPagerAdapter adapter = new TabPagerAdapter(fragmentManager);
        adapter.addFragment(new StoreMapFragment(), "MAP VIEW");
        adapter.addFragment(new StoreListFragment(), "LIST VIEW");
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppGlobals.activeScreen = 0;
        AppGlobals.selectedPosition = -1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView = null;
        context = null;
        if (fragmentManager == getSupportFragmentManager()) {
            fragmentManager = null; // a newer instance may have set it already
        }
        // With cancel(false) a running download is not interrupted, but AsyncTask then skips
        // onPostExecute, so the lists and tabs are not touched after destruction.
        if (loadTask != null)
            loadTask.cancel(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 5 is handled here and then falls into the else below, where it matches nothing
        // more; code 4 is handled once below, and code 2 goes to the fragment tagged
        // "Barcode-reader" if it exists.
        if (requestCode == 5) {
            handlePermissionResult(requestCode, permissions, grantResults);
        }
        if (requestCode == 4) {
            handlePermissionResult(requestCode, permissions, grantResults);
        } else {
            if (requestCode == 2) {
                BarcodeReaderFragment barcodeReaderFragment = (BarcodeReaderFragment)getSupportFragmentManager().findFragmentByTag("Barcode-reader");

                if (barcodeReaderFragment != null) {
                    barcodeReaderFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }

    /**
     * If permission is already granted, this clears the saved number and dials at once. Otherwise
     * it saves the number and requests CALL_PHONE with code 4. The grant then comes back through
     * handlePermissionResult, which calls this method again with the saved number.
     */
    public void callPhone(final String phone) {
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            AppGlobals.pendingCallNumber = "";
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" +phone));
            startActivity(intent);
        } else {
            AppGlobals.pendingCallNumber = phone;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 4);
        }
    }

    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Location granted: this enables the map's my-location layer and starts tracking the fix,
        // and AppGlobals.googleMap must already be set. Any pending directions request is then
        // served or dropped.
        if (requestCode == 5 && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                AppGlobals.googleMap.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                e.printStackTrace();
                AppUtils.logException(this, e);
            }
            // Keeps AppGlobals.currentLocation updated from now on; the directions check below only
            // sees a fix that already exists.
            AppGlobals.googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    AppGlobals.currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                }
            });

            if (AppGlobals.directionsPending && AppGlobals.currentLocation != null) {
                AppGlobals.directionsPending = false;
                // Current position is the start and the destination is the end; with current
                // 40.1,-3.2 and destination 40.5,-3.7 the query reads
                // saddr=40.1,-3.2&daddr=40.5,-3.7.
                String format = "http://maps.google.com/maps?f=d&hl=es&saddr=%s,%s&daddr=%s,%s";
                String path = String.format(format, AppGlobals.currentLocation.latitude, AppGlobals.currentLocation.longitude, AppGlobals.destination.latitude, AppGlobals.destination.longitude);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
                // Names the maps app's activity explicitly rather than letting the system choose a
                // handler.
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                startActivity(intent);
            } else if (AppGlobals.directionsPending && AppGlobals.currentLocation == null) {
                AppGlobals.directionsPending = false;
                Toast.makeText(this, "Please try again.", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Location denied: a pending directions request is dropped.
        if (requestCode == 5 && AppGlobals.directionsPending) {
            AppGlobals.directionsPending = false;
        }

        if (requestCode == 4) {
            // After a grant, callPhone finds the permission granted, dials the saved number and
            // clears it.
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callPhone(AppGlobals.pendingCallNumber);
            } else {
                // Denial clears the saved number so a later grant cannot dial it.
                AppGlobals.pendingCallNumber = "";
                new AlertDialog.Builder(this)
                        .setTitle("Example Store App")
                        .setMessage(R.string.no_call_permission)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
        else {
            // Any code other than 4, including 5, clears the saved call number.
            AppGlobals.pendingCallNumber = "";
        }
    }
    /**
     * An inner class, so it works on this activity's viewPager and tabLayout directly. The
     * download runs in loadJson off the main thread, and the results are applied in onStoresLoaded
     * on the main thread.
     */
    public class StoreLoadTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Both loadJson and onStoresLoaded return early once this reference is cleared.
         */
        private WeakReference<Context> contextRef;
        /**
         * Set in the background and read in onStoresLoaded; AsyncTask runs onPostExecute only
         * after doInBackground has returned.
         */
        private boolean failed = false;
        private String url = "";
        Activity activity;

        public StoreLoadTask(Context context, String url, Activity activity) {
            this.activity = activity;
            this.contextRef = new WeakReference<>(context);
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            // Assumes the context is still alive and is a StoreMapActivity.
            StoreMapActivity act = (StoreMapActivity)contextRef.get();
            if (!act.dialog.isShowing())
                act.dialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return loadJson(params);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            onStoresLoaded(response);
        }

        protected JSONObject loadJson(Void... params) {
            Context context = contextRef.get();

            if (context == null) {
                return null;
            }

            BufferedReader in = null;
            JSONObject jsonResponse;

            try {
                try {
                    URL locationsUrl = new URL(this.url);
                    URLConnection connection = locationsUrl.openConnection();
                    in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();

                    // Lines are joined without separators, which the JSON parser accepts because
                    // line breaks between tokens are only whitespace.
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }

                    jsonResponse = new JSONObject(response.toString());
                } catch (Exception e) {
                    // A failed download or parse yields no result; it is reported and marks the load failed.
                    AppUtils.logException(context, e);
                    failed = true;
                    return null;
                } finally {
                    // The reader is closed on success and on failure alike, but only if opening
                    // the stream got that far.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                return jsonResponse;
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.logException(context, e);
                failed = true;
                return null;
            }
        }

        protected void onStoresLoaded(JSONObject jsonResponse) {
            Context context = contextRef.get();

            if (context == null) {
                return;
            }

            StoreItem item;
            String name, address, openingHour, closingHour, phoneNumber, longitude, latitude;
            // Runs only after a successful download and parse. A null response or a failed flag
            // skips the list building and the tab setup.
            if (!failed && jsonResponse != null) {
                try {
                    JSONArray items = jsonResponse.getJSONArray("main");
                    // Header rows take 3, 2 or 0 as the eighth argument and 2 as the ninth. Store
                    // rows take 1 and i % 2, which gives 0, 1, 0... and restarts in each section.
                    // With two main stores and one specialty store, storeItems gets 3+2+2+1 = 8
                    // rows.
                    AppGlobals.storeItems.add(new StoreItem("About Store", "", "", "", "", "", "", 3, 2));
                    AppGlobals.storeItems.add(new StoreItem("Main Showrooms", "", "", "", "", "", "", 2, 2));
                    AppGlobals.storeItems.add(new StoreItem("title1", "", "", "", "", "", "", 0, 2));
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject store = items.getJSONObject(i);
                        name = store.getString("name");
                        address = store.getString("address");
                        openingHour = store.getString("opening");
                        closingHour = store.getString("closing");
                        phoneNumber = store.getString("telno");
                        latitude = store.getString("latitude");
                        longitude = store.getString("longitude");

                        item = new StoreItem(name, address, openingHour, closingHour, phoneNumber, latitude, longitude, 1,  i % 2);
                        AppGlobals.storeItems.add(item);
                        // A separate item with the same values; stores holds only real stores,
                        // without the header rows.
                        AppGlobals.stores.add(new StoreItem(name, address, openingHour, closingHour, phoneNumber, latitude, longitude, 1, i % 2));
                    }
                    AppGlobals.storeItems.add(new StoreItem("Specialty Store", "", "", "", "", "", "", 2, 2));
                    AppGlobals.storeItems.add(new StoreItem("title1", "", "", "", "", "", "", 0, 2));
                    items = jsonResponse.getJSONArray("specialty");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject store = items.getJSONObject(i);
                        name = store.getString("name");
                        address = store.getString("address");
                        openingHour = store.getString("opening");
                        closingHour = store.getString("closing");
                        phoneNumber = store.getString("telno");
                        latitude = store.getString("latitude");
                        longitude = store.getString("longitude");

                        item = new StoreItem(name, address, openingHour, closingHour, phoneNumber, latitude, longitude,  1, i % 2);
                        AppGlobals.storeItems.add(item);
                        AppGlobals.stores.add(new StoreItem(name, address, openingHour, closingHour, phoneNumber, latitude, longitude, 1, i % 2));
                    }
                } catch (JSONException e) {
                    // Parsing stops at the first malformed entry; entries read so far are kept.
                }
                // The tabs are attached only after a successful load, and the pager is also
                // published globally.
                AppGlobals.storePager = viewPager;
                setupViewPager(AppGlobals.storePager);
                tabLayout.setupWithViewPager(AppGlobals.storePager);
                AppGlobals.storeObserver.onStoresChanged();
            }

            // Runs on both paths, so after a failure the observer sees empty lists;
            // AppGlobals.storeObserver must be set before the load ends.
            AppGlobals.storeObserver.onStoresChanged();
            StoreMapActivity act = (StoreMapActivity)context;
            // The spinner is not cancelable, so this is the only place it is closed.
            if (act.dialog.isShowing())
                act.dialog.dismiss();
        }
    }

    /**
     * Fragments and titles are parallel lists indexed by tab position, and both must be filled
     * before the adapter is set on the pager.
     */
    static class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when its manager holds no fragment for that
            // position yet.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }


    /**
     * Shows a non-cancelable, transparent dialog holding a single image that spins while it is
     * shown.
     */
    @SuppressWarnings("FieldCanBeLocal")
    public class SpinnerDialog extends Dialog {

        private ImageView spinnerImage;

        @SuppressWarnings("ResultOfMethodCallIgnored")
        public SpinnerDialog(Context context, int img) {
            super(context, R.style.TransparentProgressDialog);
            WindowManager.LayoutParams wlmp = getWindow().getAttributes();
            wlmp.gravity = Gravity.CENTER_HORIZONTAL;
            getWindow().setAttributes(wlmp);
            setTitle(null);
            // Back presses cannot close it; only onStoresLoaded dismisses it.
            setCancelable(false);
            setOnCancelListener(null);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);

            spinnerImage = new ImageView(context);
            spinnerImage.setImageResource(img);

            layout.addView(spinnerImage, params);
            addContentView(layout, params);
        }

        @Override
        public void show() {
            super.show();

            // Pivots on the image's center and turns 360 degrees every 3000 ms at constant speed,
            // with no end; a new animation is made on each show.
            RotateAnimation anim = new RotateAnimation(0.0f, 360.0f , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setInterpolator(new LinearInterpolator());
            anim.setDuration(3000);
            anim.setRepeatCount(Animation.INFINITE);
            spinnerImage.setAnimation(anim);
            spinnerImage.startAnimation(anim);
        }
    }
}
