/*
 * Process-wide mutable state, held in public static fields that the screens read and write
 * directly. The three URL settings are plain assignable strings, so a test can point the version
 * and store-location lookups elsewhere before any screen reads them. Page URLs come from buildUrl,
 * which appends a path to shopUrl. storeObserver is the hook to call after the store lists are
 * reloaded, and it only touches storeListAdapter once a list screen has set it.
 */
package app.rennevex.app_gain_city;

import android.support.v4.view.ViewPager;

import app.rennevex.app_gain_city.network.model.MenuItem2;
import app.rennevex.app_gain_city.view.StoreItem;
import app.rennevex.app_gain_city.view.StoreListAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

/**
 * App-wide state shared by the activities and fragments, and the settings that say where the
 * store's pages and data files are.
 */
public class AppGlobals {

    /** The store's web shop; every page URL is built on it. */
    public static String shopUrl = "https://www.shop.example/";
    /** Setting: the JSON with the lowest app version code that may still run. */
    public static String versionUrl = "https://www.examplestore.example/mobileapi/android/version";
    /** Setting: the JSON with the store locations. */
    public static String storeLocationsUrl = "https://static.shop.example/location.json";

    /** Value of currentScreen while the guest notice is shown. */
    public static final int guestScreen = 1;

    // Session and pages
    public static String currentUrl = "";
    public static String pendingUrl = "";
    public static String redirectUrl = "";
    public static String menuUrl = "";
    public static String authToken = "";
    public static String pendingResetEmail = "";
    public static String pendingPhone = "";
    public static String pendingCallNumber = "";
    public static String phoneNumber = "";
    /**
     * Stays -1 until a flow sets it; the tests show the bridge's checkout-login call setting it to
     * 0.
     */
    public static int loginAction = -1;
    public static int redirectState = -1;
    public static int loadCounter = 0;
    public static int cartCount = 0;
    public static int selectedPosition = -1;
    public static int activeScreen = 0;
    /**
     * Compared with guestScreen; both screen fields start at 0, which is not guestScreen.
     */
    public static int currentScreen = 0;
    public static int pageIndex = 0;
    public static boolean firstStart;
    public static boolean loggedIn;
    public static boolean autoLogin;
    public static boolean credentialLogin;
    public static boolean savePassword;
    public static boolean emailFocused;
    public static boolean passwordFocused;
    public static boolean activationPending;
    public static boolean activatedLogin;
    public static boolean accountChanged;
    public static boolean refreshAccount;
    /**
     * Starts true: the search bar stays hidden until the search action opens it.
     */
    public static boolean searchHidden = true;
    public static boolean skipDrawerClose;
    public static boolean barcodeScanned;
    public static boolean pageLoading;
    public static boolean checkoutActive;
    public static boolean orderPlaced;
    public static boolean openCartOnLoad;
    public static boolean productPending;
    public static boolean reloadPending;
    public static boolean sessionDialogPending;
    public static boolean wishlistRedirect;
    /**
     * Null until a menu is loaded, because unlike the store lists it has no initializer.
     */
    public static ArrayList<MenuItem2> menuItems;

    // Store locator
    public static ArrayList<StoreItem> storeItems = new ArrayList<>();
    public static ArrayList<StoreItem> stores = new ArrayList<>();
    public static ArrayList<Marker> markers = new ArrayList<>();
    public static ViewPager storePager;
    public static GoogleMap googleMap;
    public static LatLng currentLocation;
    public static LatLng destination;
    public static boolean directionsPending;
    public static StoreListAdapter storeListAdapter;

    /** Told when the store lists have been loaded again. */
    public interface StoreObserver {
        void onStoresChanged();
    }

    /** Refreshes the store list, when one is shown. */
    public static StoreObserver storeObserver = new StoreObserver() {
        @Override
        public void onStoresChanged() {
            // Null until a store list screen sets it, and the call does nothing before then.
            if (storeListAdapter != null) {
                storeListAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Plain concatenation. shopUrl ends in a slash, so the path must not start with one. For
     * example, buildUrl("checkout/cart/") gives the shop address followed by checkout/cart/, which
     * is the cart page the tests expect.
     */
    public static String buildUrl(String path) {
        return shopUrl + path;
    }

    /**
     * An empty path yields shopUrl unchanged, which is the home page the toolbar's home action
     * loads.
     */
    public static String getHomeUrl() {
        return buildUrl("");
    }
}
