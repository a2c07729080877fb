/*
 * Shows the shop's web pages in a WebView and ties each navigation to the hosting MainActivity's
 * dialogs, session and cart badge. onCreateView configures the WebView, registers the
 * JavascriptBridge under the name MyJavaScriptInterface and calls refreshPage. refreshPage loads
 * or posts AppGlobals.currentUrl when the network is up; when it is down, it closes the open
 * dialogs and shows the no-internet dialog. CustomWebViewClient handles every navigation: it sends
 * login URLs to the native login fragment, redirects to the saved last URL after account changes,
 * injects scripts that call back into the bridge, and saves the last visited URL when a page
 * finishes. State is shared through static AppGlobals flags and the checkoutLoginPending field,
 * and every callback casts the activity field to MainActivity.
 */
package app.rennevex.app_gain_city.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.rennevex.app_gain_city.AppGlobals;
import app.rennevex.app_gain_city.AppUtils;
import app.rennevex.app_gain_city.R;

import java.util.Timer;

/**
 * Must be hosted by MainActivity: onCreateView and every client callback cast the host to it and
 * reach into its dialogs and session.
 */
public class WebFragment extends Fragment {

    /**
     * Destroyed and set to null in onDestroyView, so it is only usable between onCreateView and
     * onDestroyView.
     */
    public WebView webView;
    /**
     * Holds the host cast to MainActivity, set in onCreateView and cleared in onDestroyView;
     * bridge methods skip their work when it is null.
     */
    Context activity;
    /**
     * Nothing here starts it; onPause cancels any timer present and drops it, so a timer never
     * runs on past a pause.
     */
    Timer timer;

    int pageState = 1;


    private View rootView;
    private FloatingActionButton fab;
    /**
     * Set in onPageStarted to the last URL on the shop domain that began loading; separate from
     * AppGlobals.currentUrl, which is what refreshPage loads.
     */
    String currentUrl;

    /**
     * Raised by the bridge's checkout-login methods while the session is logged out. The next
     * navigation to the login page consumes it and loads the cart behind the native login instead
     * of running the normal login-page handling.
     */
    boolean checkoutLoginPending = false;

    /**
     * Rewritten by refreshPage and by each shouldOverrideUrlLoading call; onPageFinished does
     * nothing when the latest check found no network.
     */
    private boolean networkAvailable = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the activity route options-menu callbacks to this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Because the same view is returned, the WebView keeps its page and history; onDestroyView
        // clears rootView, so only after that is a new view built.
        if (rootView != null) {
            // keep the existing view when the fragment comes back from the back stack
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_main, container, false);

        // onResume repeats the portrait lock and action bar show when the bar has been hidden
        // elsewhere.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        // A host that is not MainActivity fails here with a ClassCastException, before any page
        // loads.
        activity = ((MainActivity) getActivity());

        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);


        webView = (WebView) rootView.findViewById(R.id.webView1);

        WebSettings settings = webView.getSettings();

        // Replaces the whole default user agent with this fixed string, so the site never sees the
        // stock WebView agent.
        settings.setUserAgentString("shop.android.app");

        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAppCacheEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK serves any cached copy even if it has expired and goes to the
        // network only for resources not in the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // With false, only the in-memory cache is cleared; the disk cache used by the cache mode
        // above stays.
        webView.clearCache(false);
        webView.requestFocusFromTouch();
        // Before Lollipop, CookieSyncManager has to exist before CookieManager is used.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP){
            CookieSyncManager.createInstance(webView.getContext());
        }
        CookieManager.getInstance().setAcceptCookie(true);
        // From Lollipop on, third-party cookies are off by default for each WebView, so they are
        // turned on here.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        JavascriptBridge javascriptBridge = new JavascriptBridge();
        // The name must match the window.MyJavaScriptInterface calls in the scripts that
        // onLoadResource injects.
        webView.addJavascriptInterface(javascriptBridge, "MyJavaScriptInterface");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                return super.onConsoleMessage(cm);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Closes the cart dialog once the page reports full progress, so it never stays
                // open over a fully loaded page.
                if (newProgress == 100 && ((MainActivity) activity).cartDialog.isShowing()) {
                    ((MainActivity) activity).cartDialog.dismiss();

                }
            }
        });

        // refreshPage installs a new CustomWebViewClient again before each load, so this one only
        // matters until that call.
        webView.setWebViewClient(new CustomWebViewClient());


        // First load happens here, so AppGlobals.currentUrl must already be set by the time the
        // view is created.
        refreshPage();




        return rootView;
    }

    /**
     * Reads AppGlobals.currentUrl, which must not be null. Online, the login-post URL is sent as a
     * POST and anything else is loaded; offline, the login flag is cleared for a pending login
     * post, each open dialog is closed and the no-internet dialog is shown.
     */
    public void refreshPage() {
        networkAvailable = AppUtils.isNetworkAvailable(getActivity());
        if (networkAvailable) {
            String manageCookies = CookieManager.getInstance().getCookie(AppGlobals.currentUrl);
            // only whether cookies exist is logged, never their values
            Log.d("manageCookies", "manageCookies " + (manageCookies != null));
            // the page without its query, which can carry login credentials
            int queryStart = AppGlobals.currentUrl.indexOf('?');
            // The base is everything before the first '?', or the whole URL when there is none
            // (indexOf gives -1).
            String page = queryStart >= 0 ? AppGlobals.currentUrl.substring(0, queryStart) : AppGlobals.currentUrl;
            Log.d("manageCookies", "cookiesDomain " + page);
            Log.d("mOnItemClickListener we", "webView " + webView.getSettings().getUserAgentString());

            webView.setWebViewClient(new CustomWebViewClient());
            // Here the URL always holds a '?', so queryStart is at least 0: for "X?a=1&b=2" the
            // POST goes to X with body "a=1&b=2", encoded with the platform default charset.
            if (AppGlobals.currentUrl.contains("https://www.shop.example/customer/account/loginPost?login")) {
                // the sign-in form is posted: a loaded URL stays in history and server logs
                webView.postUrl(page, AppGlobals.currentUrl.substring(queryStart + 1).getBytes());
            } else {
                webView.loadUrl(AppGlobals.currentUrl);
            }
            Log.d("mOnItemClickListener we", "webView " + webView.getSettings().getUserAgentString());

        } else {
            // A login post that cannot be sent offline leaves the session marked logged out.
            if (AppGlobals.currentUrl.contains("https://www.shop.example/customer/account/loginPost?login") && ((MainActivity) activity).session.isLoggedIn()) {
                ((MainActivity) activity).session.setLoggedIn(false);
            }

            if (((MainActivity) activity).sessionDialog != null && ((MainActivity) activity).sessionDialog.isShowing()) {
                ((MainActivity) activity).sessionDialog.dismiss();
            }
            if (((MainActivity) activity).cartDialog != null && ((MainActivity) activity).cartDialog.isShowing()) {
                ((MainActivity) activity).cartDialog.dismiss();
            }
            if (((MainActivity) activity).accountDialog != null && ((MainActivity) activity).accountDialog.isShowing()) {
                ((MainActivity) activity).accountDialog.dismiss();
            }

            if (((MainActivity) activity).searchDialog != null && ((MainActivity) activity).searchDialog.isShowing()) {
                ((MainActivity) activity).searchDialog.dismiss();
            }
            // An interrupted logout still clears the cookies, so the web side ends up logged out
            // too.
            if (((MainActivity) activity).logoutDialog != null && ((MainActivity) activity).logoutDialog.isShowing()) {
                ((MainActivity) activity).logoutDialog.dismiss();
                ((MainActivity) activity).clearCookies();
            }
            if (((MainActivity) activity).signupDialog != null && ((MainActivity) activity).signupDialog.isShowing()) {
                ((MainActivity) activity).signupDialog.dismiss();
            }
            // Shown last, after every other dialog has been closed, so it is the only dialog left
            // on screen.
            AppUtils.showNoInternetDialog(activity);
        }
    }

    /**
     * Page script calls these methods on a WebView background thread. Methods that touch views
     * post their work with runOnUiThread; the others write AppGlobals fields directly from that
     * thread.
     */
    public class JavascriptBridge {

        @android.webkit.JavascriptInterface
        public void storeLocations() {
            if (activity != null) {

                ((MainActivity) activity).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) activity).openStoreMap();
                    }
                });
            }
        }

        @android.webkit.JavascriptInterface
        public void callUs(String phone) {
            if (activity != null) {
                ((MainActivity) activity).callPhone(phone);
            }
        }

        @android.webkit.JavascriptInterface
        public void checkoutCompleted() {
            // Clearing checkoutActive lets onLoadResource inject its scripts again.
            AppGlobals.checkoutActive = false;
        }

        @android.webkit.JavascriptInterface
        public void getForgotPasswordEmail(String email) {
            // Only stores the address for other code to read; nothing is sent from here.
            AppGlobals.pendingResetEmail = email;
        }

        @android.webkit.JavascriptInterface
        public void nativelogout(String source) {
            // The injected logged-in script calls this when the page has no #myaccount element. It
            // runs only while the native session still says logged in, and then opens the home
            // page; the source argument is the resource URL the script was built with.
            if (activity != null && ((MainActivity) activity).session.isLoggedIn()) {

                ((MainActivity) activity).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) activity).openHomePage();
                    }
                });
            }
        }


        @android.webkit.JavascriptInterface
        public void webviewlogout() {
            // The counterpart of nativelogout: the logged-out script calls it when the page shows
            // #myaccount while the native session is logged out, and it runs the native account
            // logout.
            if (activity != null && !((MainActivity) activity).session.isLoggedIn()) {

                ((MainActivity) activity).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) activity).logoutAccount();
                    }
                });
            }
        }

        @android.webkit.JavascriptInterface
        public void showcheckoutLogin () {
            if (activity != null && !((MainActivity) activity).session.isLoggedIn()) {
                // Both checkout-login methods run only while logged out and raise
                // checkoutLoginPending. They differ only in the value put into loginAction: 0
                // here, the current cart count in showGuestcheckoutLogin.
                AppGlobals.loginAction = 0;
                checkoutLoginPending = true;
            }
        }

        @android.webkit.JavascriptInterface
        public void showGuestcheckoutLogin() {
            if (activity != null && !((MainActivity) activity).session.isLoggedIn()) {
                AppGlobals.loginAction = AppGlobals.cartCount;
                checkoutLoginPending = true;
            }
        }

        @android.webkit.JavascriptInterface
        public void showNativeLoginWhenRedirected() {
            // redirectState is 1 only after shouldInterceptRequest saw the wishlist-add request
            // and before onResume or showLoginPage resets it; in that case only the login fragment
            // is shown.
            if(AppGlobals.redirectState == 1) {
                if (activity != null) {
                    ((MainActivity) activity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity) activity).showLoginFragment();
                        }
                    });
                }
            } else {
                // Same steps as the login-page branch of shouldOverrideUrlLoading: forget
                // currentUrl, clear a live session, wipe history so Back cannot return to the
                // logged-in pages, show login and close the session dialog.
                if (activity != null) {
                    ((MainActivity) activity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppGlobals.currentUrl = "";
                            if(((MainActivity) activity).session.isLoggedIn()) {
                                ((MainActivity) activity).clearSession();
                            }
                            webView.clearHistory();
                            ((MainActivity) activity).showLoginFragment();
                            ((MainActivity) activity).sessionDialog.dismiss();
                        }
                    });
                }
            }
        }

        @android.webkit.JavascriptInterface
        public void setCartQuantity(int qty) {
            if (activity != null) {
                // The count is written on the bridge thread before the badge update is posted, so
                // updateCartBadge reads the new value.
                AppGlobals.cartCount = qty;
                ((MainActivity) activity).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) activity).updateCartBadge();
                    }
                });

            }
        }

        @android.webkit.JavascriptInterface
        public void addingToCart() {
            // Does nothing while online; the add-to-cart click only shows the no-internet dialog
            // when the device is offline.
            if (activity != null && !AppUtils.isNetworkAvailable(activity)) {

                ((MainActivity) activity).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showNoInternetDialog(activity);
                    }
                });

            }
        }
    }

    /**
     * Runs each navigation through the network state, AppGlobals flags and session, and shows or
     * closes MainActivity dialogs to match the page.
     */
    private class CustomWebViewClient extends WebViewClient {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          WebResourceRequest request) {
            // Called off the UI thread for every request. It never replaces a response, since it
            // always returns null, and only sets redirectState to 1 when the exact wishlist-add
            // URL is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (request != null && request.getUrl().toString()
                        .equals("https://www.shop.example/wishlist/index/add/")) {
                    AppGlobals.redirectState = 1;
                }
            }
            return null;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // The bundled error page loaded by onReceivedError is skipped, so showing it does not
            // fire the offline or dialog logic again.
            if (!url.equals("file:///android_asset/errorPage.html")) {
                if (!AppUtils.isNetworkAvailable(activity)) {
                    if (AppGlobals.currentUrl.contains("https://www.shop.example/customer/account/loginPost?login") && ((MainActivity) activity).session.isLoggedIn()) {
                        ((MainActivity) activity).session.setLoggedIn(false);
                    }
                    if (((MainActivity) activity).logoutDialog != null && ((MainActivity) activity).logoutDialog.isShowing()) {
                        ((MainActivity) activity).logoutDialog.dismiss();
                        ((MainActivity) activity).clearCookies();
                    }
                    AppUtils.showNoInternetDialog(activity);
                } else {
                    // onPageFinished loads pendingUrl after every page while it is non-empty.
                    // Clearing it once that URL starts stops the loop: pendingUrl = P, a page
                    // finishes, P loads, P starts and pendingUrl becomes "".
                    if(!AppGlobals.pendingUrl.equals("") && url.equals(AppGlobals.pendingUrl)) {
                        AppGlobals.pendingUrl = "";
                    }

                    // Either cancel URL opens the checkout dialog; onPageFinished closes it on any
                    // URL other than these two.
                    if (url.equals("https://secureacceptance.cybersource.com/canceled") || url.equals("https://www.shop.example/cybersource/index/cancel/")){
                        if(!((MainActivity) activity).checkoutDialog.isShowing()) {
                            ((MainActivity) activity).checkoutDialog.show();
                        }
                    }

                    // notificationDialog is not null-checked here, so the host must have created
                    // it before any page starts.
                    if(((MainActivity) activity).notificationDialog.isShowing()) {
                        ((MainActivity) activity).notificationDialog.dismiss();
                    }

                    // Any page off the shop domain sets checkoutActive, which stops onLoadResource
                    // from injecting scripts until a shop page starts or the bridge clears it.
                    if (!url.contains("https://www.shop.example/")){
                        AppGlobals.checkoutActive = true;
                        fab.setVisibility(View.GONE);
                    } else {
                        AppGlobals.checkoutActive = false;
                        fab.setVisibility(View.GONE);
                        currentUrl = url;
                        // Runs only while the navigation drawer is closed, so openCartOnLoad is
                        // kept for a later page if the drawer is open.
                        if ((url.contains("https://www.shop.example/checkout/cart") || url.contains("https://www.shop.example/product/") || AppGlobals.openCartOnLoad) && !((MainActivity) activity).drawerLayout.isDrawerOpen(Gravity.START)) {
                            AppGlobals.openCartOnLoad = false;

                            // A product URL opens the cart dialog unless it is already showing; a
                            // cart URL, or a product URL with the cart dialog up, opens the
                            // session dialog instead.
                            if (!((MainActivity) activity).cartDialog.isShowing() && url.contains("https://www.shop.example/product/")) {
                                ((MainActivity) activity).cartDialog.show();
                            } else if (!((MainActivity) activity).sessionDialog.isShowing()) {
                                ((MainActivity) activity).sessionDialog.show();
                            }
                            AppGlobals.productPending = false;
                        }
                    }
                }
            }

        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // Stays empty if the SDK check fails, and an empty URL matches none of the rules
            // below.
            String url = "";
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                 url = request.getUrl().toString();
            }

            // If the check throws, networkAvailable keeps its previous value and the exception is
            // logged.
            try {
                networkAvailable = AppUtils.isNetworkAvailable(activity);
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.logException(activity, e);
            }

            // Returning true cancels the WebView's own load and false lets it go on.
            if (networkAvailable) {

                // The success page ends order tracking: orderPlaced is cleared, which lets
                // onLoadResource inject scripts again, and the order dialog is closed.
                if(url.contains("https://www.shop.example/checkout/onepage/success/")) {
                    AppGlobals.orderPlaced = false;
                    if(((MainActivity) activity).orderDialog.isShowing()) {
                        ((MainActivity) activity).orderDialog.dismiss();
                    }
                }

                if(!AppGlobals.pendingUrl.equals("") && url.equals(AppGlobals.pendingUrl)) {
                    AppGlobals.pendingUrl = "";
                }

                // The pending checkout login takes over the login page: the flag is consumed,
                // showLoginPage shows the native login when logged out, and the cart is loaded
                // instead. The method then falls through to return true, so the login page itself
                // is not loaded.
                if ((url.equals(AppGlobals.buildUrl("customer/account/login/")) || url.contains("https://www.shop.example/customer/account/login/referer")) && checkoutLoginPending) {
                    checkoutLoginPending = false;
                    if (!((MainActivity) activity).sessionDialog.isShowing()) {
                        ((MainActivity) activity).sessionDialog.show();
                    }
                    showLoginPage();
                    webView.loadUrl("https://www.shop.example/checkout/cart/");
                } else if (url.equals(AppGlobals.buildUrl("customer/account/login/")) || url.contains("https://www.shop.example/customer/account/login/referer")) {
                    // redirectState 1 is left only by an intercepted wishlist-add request; the
                    // session is then kept and only the native login is shown.
                    if(AppGlobals.redirectState == 1) {
                        webView.clearHistory();
                        ((MainActivity) activity).showLoginFragment();
                    } else {
                        AppGlobals.currentUrl = "";
                        if(((MainActivity) activity).session.isLoggedIn()) {
                            ((MainActivity) activity).clearSession();
                        }
                        webView.clearHistory();
                        ((MainActivity) activity).showLoginFragment();
                        ((MainActivity) activity).sessionDialog.dismiss();
                    }
                } else {
                    // After an account change or refresh, logged-in navigation is redirected by
                    // the saved last URL. A blank URL goes to the base URL; a URL outside the
                    // account pages goes to itself; a logoutSuccess or login URL goes to the base
                    // URL. Any other account URL, such as ".../customer/account/edit/", lets the
                    // navigation continue. onPageFinished clears refreshAccount.
                    if (((MainActivity) activity).session.isLoggedIn() && (AppGlobals.refreshAccount || AppGlobals.accountChanged)) {
                        String redirectUrl = ((MainActivity) activity).session.getLastUrl();
                        if (redirectUrl.trim().length() == 0) {
                            String storedUrl = AppGlobals.buildUrl("");
                            view.loadUrl(storedUrl);
                            return true;
                        } else if (!redirectUrl.equals("") && !redirectUrl.contains("https://www.shop.example/customer/account")) {
                            view.loadUrl(redirectUrl);
                            return true;
                        } else if (redirectUrl.contains("https://www.shop.example/customer/account/logoutSuccess") || redirectUrl.contains("https://www.shop.example/customer/account/login")) {
                            String storedUrl = AppGlobals.buildUrl("");
                            view.loadUrl(storedUrl);
                            return true;
                        }
                    }

                    // These URLs are handed to another app through ACTION_VIEW; if no app can
                    // handle them, startActivity throws ActivityNotFoundException.
                    if (url.startsWith("https://www.youtube.com")) {

                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(webIntent);
                        return true;
                    } else {
                        // A URL with no cookies in the store is blocked, except for the
                        // maintenance page. Search result URLs also open the search dialog, which
                        // onPageFinished closes again.
                        String cookies = CookieManager.getInstance().getCookie(url);
                        if (cookies == null) {
                            if (!url.equals("https://maintenance.shop.example/")) {
                                return true;
                            } else {
                                return false;
                            }
                        } else if(url.contains("https://www.shop.example/catalogsearch/result/?q=")){
                            if(!((MainActivity) activity).searchDialog.isShowing()) {
                                ((MainActivity) activity).searchDialog.show();
                            }
                            return false;
                        } else {
                            return false;
                        }
                    }
                }
            } else {

                // Offline: the dialogs are closed, the login dialog included, and the current load
                // is stopped before the no-internet dialog is shown.
                if (AppGlobals.currentUrl.contains("https://www.shop.example/customer/account/loginPost?login") && ((MainActivity) activity).session.isLoggedIn()) {
                    ((MainActivity) activity).session.setLoggedIn(false);
                }
                if (((MainActivity) activity).sessionDialog != null && ((MainActivity) activity).sessionDialog.isShowing()) {
                    ((MainActivity) activity).sessionDialog.dismiss();
                }
                if (((MainActivity) activity).cartDialog != null && ((MainActivity) activity).cartDialog.isShowing()) {
                    ((MainActivity) activity).cartDialog.dismiss();
                }
                if (((MainActivity) activity).loginDialog != null && ((MainActivity) activity).loginDialog.isShowing()) {
                    ((MainActivity) activity).loginDialog.dismiss();
                }
                if (((MainActivity) activity).accountDialog != null && ((MainActivity) activity).accountDialog.isShowing()) {
                    ((MainActivity) activity).accountDialog.dismiss();
                }

                if (((MainActivity) activity).searchDialog != null && ((MainActivity) activity).searchDialog.isShowing()) {
                    ((MainActivity) activity).searchDialog.dismiss();
                }
                if (((MainActivity) activity).logoutDialog != null && ((MainActivity) activity).logoutDialog.isShowing()) {
                    ((MainActivity) activity).logoutDialog.dismiss();
                    ((MainActivity) activity).clearCookies();
                }
                view.stopLoading();
                AppUtils.showNoInternetDialog(activity);


                return false;

            }
            // Reached only from the two login-page branches, so those navigations are always
            // cancelled.
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            try {
                networkAvailable = AppUtils.isNetworkAvailable(activity);
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.logException(activity, e);
            }

            if (networkAvailable) {

                if(!AppGlobals.pendingUrl.equals("") && url.equals(AppGlobals.pendingUrl)) {
                    AppGlobals.pendingUrl = "";
                }

                if(url.contains("https://www.shop.example/checkout/onepage/success/")) {
                    AppGlobals.orderPlaced = false;
                }

                if ((url.equals(AppGlobals.buildUrl("customer/account/login/")) || url.contains("https://www.shop.example/customer/account/login/referer")) && checkoutLoginPending) {
                    checkoutLoginPending = false;
                    if (!((MainActivity) activity).sessionDialog.isShowing()) {
                        ((MainActivity) activity).sessionDialog.show();
                    }
                    showLoginPage();
                    webView.loadUrl("https://www.shop.example/checkout/cart/");
                } else if (url.equals(AppGlobals.buildUrl("customer/account/login/")) || url.contains("https://www.shop.example/customer/account/login/referer")) {
                    if(AppGlobals.redirectState == 1) {
                        webView.clearHistory();
                        ((MainActivity) activity).showLoginFragment();
                    } else {
                        AppGlobals.currentUrl = "";
                        if(((MainActivity) activity).session.isLoggedIn()) {
                            ((MainActivity) activity).clearSession();
                        }
                        webView.clearHistory();
                        ((MainActivity) activity).showLoginFragment();
                        ((MainActivity) activity).sessionDialog.dismiss();
                    }
                } else {
                    if (((MainActivity) activity).session.isLoggedIn() && (AppGlobals.refreshAccount || AppGlobals.accountChanged)) {
                        String redirectUrl = ((MainActivity) activity).session.getLastUrl();
                        if (redirectUrl.trim().length() == 0) {
                            String storedUrl = AppGlobals.buildUrl("");
                            view.loadUrl(storedUrl);
                            return true;
                        } else if (!redirectUrl.equals("") && !redirectUrl.contains("https://www.shop.example/customer/account")) {
                            view.loadUrl(redirectUrl);
                            return true;
                        } else if (redirectUrl.contains("https://www.shop.example/customer/account/logoutSuccess") || redirectUrl.contains("https://www.shop.example/customer/account/login")) {
                            String storedUrl = AppGlobals.buildUrl("");
                            view.loadUrl(storedUrl);
                            return true;
                        }
                    }
                    if (url.startsWith("https://www.youtube.com")) {

                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(webIntent);
                        return true;
                    } else {
                        String cookies = CookieManager.getInstance().getCookie(url);
                        if (cookies == null) {
                            if (!url.equals("https://maintenance.shop.example/")) {
                                return true;
                            } else {
                                return false;
                            }
                        } else if(url.contains("https://www.shop.example/catalogsearch/result/?q=")){
                            if(!((MainActivity) activity).searchDialog.isShowing()) {
                                ((MainActivity) activity).searchDialog.show();
                            }
                            return false;
                        } else {
                            return false;
                        }
                    }
                }
                // As in the other overload, only the two login-page branches reach this and cancel
                // the navigation.
                return true;
            } else {

                if (AppGlobals.currentUrl.contains("https://www.shop.example/customer/account/loginPost?login") && ((MainActivity) activity).session.isLoggedIn()) {
                    ((MainActivity) activity).session.setLoggedIn(false);
                }
                if (((MainActivity) activity).sessionDialog != null && ((MainActivity) activity).sessionDialog.isShowing()) {
                    ((MainActivity) activity).sessionDialog.dismiss();
                }
                if (((MainActivity) activity).cartDialog != null && ((MainActivity) activity).cartDialog.isShowing()) {
                    ((MainActivity) activity).cartDialog.dismiss();
                }
                if (((MainActivity) activity).loginDialog != null && ((MainActivity) activity).loginDialog.isShowing()) {
                    ((MainActivity) activity).loginDialog.dismiss();
                }
                if (((MainActivity) activity).accountDialog != null && ((MainActivity) activity).accountDialog.isShowing()) {
                    ((MainActivity) activity).accountDialog.dismiss();
                }
                if (((MainActivity) activity).searchDialog != null && ((MainActivity) activity).searchDialog.isShowing()) {
                    ((MainActivity) activity).searchDialog.dismiss();
                }
                if (((MainActivity) activity).logoutDialog != null && ((MainActivity) activity).logoutDialog.isShowing()) {
                    ((MainActivity) activity).logoutDialog.dismiss();
                    ((MainActivity) activity).clearCookies();
                }
                view.stopLoading();
                AppUtils.showNoInternetDialog(activity);
                return false;
            }

        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            try {

                // Only one of these two is closed per error: the cart dialog if it is showing,
                // otherwise the session dialog.
                if(((MainActivity) activity).cartDialog.isShowing()) {
                    ((MainActivity) activity).cartDialog.dismiss();
                } else if(((MainActivity) activity).sessionDialog.isShowing()) {
                    ((MainActivity) activity).sessionDialog.dismiss();
                }


                if(((MainActivity) activity).checkoutDialog != null && ((MainActivity) activity).checkoutDialog.isShowing()) {
                    ((MainActivity) activity).checkoutDialog.dismiss();
                }

                if(((MainActivity) activity).notificationDialog.isShowing()) {
                    ((MainActivity) activity).notificationDialog.dismiss();
                }

                if(((MainActivity) activity).startupDialog.isShowing()) {
                    ((MainActivity) activity).startupDialog.dismiss();
                }
                if(((MainActivity) activity).accountDialog != null && ((MainActivity) activity).accountDialog.isShowing()) {
                    ((MainActivity) activity).accountDialog.dismiss();
                }

                // An error during logout only clears the cookies and returns, so neither the error
                // page nor ErrorFragment is shown.
                if(((MainActivity) activity).logoutDialog != null && ((MainActivity) activity).logoutDialog.isShowing()) {
                    ((MainActivity) activity).logoutDialog.dismiss();
                    ((MainActivity) activity).clearCookies();
                    return;
                } else {
                    if (((MainActivity) activity).loginDialog != null && ((MainActivity) activity).loginDialog.isShowing()) {
                        ((MainActivity) activity).loginDialog.dismiss();
                    }
                }
                if (((MainActivity) activity).searchDialog != null && ((MainActivity) activity).searchDialog.isShowing()) {
                    ((MainActivity) activity).searchDialog.dismiss();
                }
                if(((MainActivity) activity).signupDialog != null && ((MainActivity) activity).signupDialog.isShowing()) {
                    ((MainActivity) activity).signupDialog.dismiss();
                }
                if(((MainActivity) activity).homeDialog.isShowing()) {
                    ((MainActivity) activity).homeDialog.dismiss();
                }
                if(((MainActivity) activity).familyCardDialog.isShowing()) {
                    ((MainActivity) activity).familyCardDialog.dismiss();
                }
                if(((MainActivity) activity).signInDialog.isShowing()) {
                    ((MainActivity) activity).signInDialog.dismiss();
                }
                if(((MainActivity) activity).orderDialog.isShowing()) {
                    ((MainActivity) activity).orderDialog.dismiss();
                }

                // Loading this URL is skipped by onPageStarted's checks, so it does not trigger
                // the offline or dialog handling.
                view.loadUrl("file:///android_asset/errorPage.html");

                ErrorFragment fragment = new ErrorFragment();
                // Only this exact description string gets the no-internet message; every other
                // error gets the generic one.
                if (description.equals("net::ERR_INTERNET_DISCONNECTED")) {

                    Bundle args  = new Bundle();
                    args.putString("error", getResources().getString(R.string.no_internet));


                    fragment.setArguments(args);
                } else {

                    Bundle args  = new Bundle();
                    args.putString("error", getResources().getString(R.string.error_occured));
                    fragment.setArguments(args);
                }


                // Run through this fragment's FragmentManager, so the commit needs the host state
                // not yet saved.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.category_cont, fragment, "ErrorFragment");
                ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                ft.commit();

            } catch (IllegalStateException e) {
                ((MainActivity) activity).finish();
                // Only IllegalStateException is caught, for example a commit after the state was
                // saved; it closes the activity and ends the process.
                System.exit(0);
            }
        }

        /**
         * Called for each resource the page loads, so the order check and script injection run
         * many times per page.
         */
        @Override
        public void onLoadResource(WebView view, String url) {

            // The receipt resource marks the order as placed, which turns off script injection
            // until the success page or a finished cart page with the order dialog up clears
            // orderPlaced.
            if(url.contains("https://www.shop.example/cybersource/index/receipt/")) {
                AppGlobals.orderPlaced = true;
                if(!((MainActivity) activity).orderDialog.isShowing()) {
                    ((MainActivity) activity).orderDialog.show();
                }

            }

            if(!AppGlobals.orderPlaced) {
                try {


                    // No scripts are injected while checkoutActive is set, that is while an
                    // off-domain page is loading.
                    if (!AppGlobals.checkoutActive) {
                        // Each script replaces window.onload, so only the last one injected before
                        // the load event runs. It compares the page's #myaccount element with the
                        // native session and calls nativelogout or webviewlogout when they
                        // disagree. It also binds #gotoCheckout to showcheckoutLogin and
                        // #product-addtocart-button to addingToCart. Pages without jQuery get
                        // nothing.
                        if (((MainActivity) activity).session.isLoggedIn()) {
                            // escape the url so it stays inside the single-quoted script string
                            String escapedUrl = url.replace("\\", "\\\\").replace("'", "\\'");
                            view.loadUrl("javascript:(function() {" +
                                    "window.onload = function() { " +
                                    "if (typeof jQuery === 'undefined') {" +
                                    "} else {" +
                                    "var myaccount = document.getElementById('myaccount');" +
                                    "if(myaccount==null){" +
                                    "window.MyJavaScriptInterface.nativelogout('" + escapedUrl + "');" +
                                    "}" +
                                    "jQuery('#gotoCheckout').on('click', function() {" +
                                    "window.MyJavaScriptInterface.showcheckoutLogin(); " +
                                    "});" +
                                    "jQuery('#product-addtocart-button').on('click', function() {" +
                                    "window.MyJavaScriptInterface.addingToCart(); " +
                                    "});" +
                                    "}}})()");
                        } else if (!((MainActivity) activity).session.isLoggedIn()) {
                            // The logged-out script is the mirror case: it calls webviewlogout
                            // when #myaccount is present.
                            view.loadUrl("javascript:(function() {" +
                                    "window.onload = function() { " +
                                    "if (typeof jQuery === 'undefined') {" +
                                    "} else {" +
                                    "var myaccount = document.getElementById('myaccount');" +
                                    "if(myaccount!=null){" +
                                    "window.MyJavaScriptInterface.webviewlogout();" +
                                    "}" +
                                    "jQuery('#gotoCheckout').on('click', function() {" +
                                    "window.MyJavaScriptInterface.showcheckoutLogin(); " +
                                    "});" +
                                    "jQuery('#product-addtocart-button').on('click', function() {" +
                                    "window.MyJavaScriptInterface.addingToCart(); " +
                                    "});" +
                                    "}}})()");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.logException(activity, e);
                }
            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Reset on every finished page, before the network check.
            pageState = 1;


            // When the latest network check failed, the offline handling has already run, so none
            // of the cleanup or URL saving below happens.
            if(!networkAvailable) {
                return;
            }

            if(((MainActivity) activity).startupDialog.isShowing()) {
                ((MainActivity) activity).startupDialog.dismiss();
            }

            if(((MainActivity) activity).searchDialog.isShowing()) {
                ((MainActivity) activity).searchDialog.dismiss();
            }

            // The checkout dialog stays open only on the two cancel URLs that open it in
            // onPageStarted.
            if (!url.equals("https://secureacceptance.cybersource.com/canceled") && !url.equals("https://www.shop.example/cybersource/index/cancel/")){
                if(((MainActivity) activity).checkoutDialog.isShowing()) {
                    ((MainActivity) activity).checkoutDialog.dismiss();
                }
            }

            // && binds tighter than ||. The test is: a shop URL, and either the last URL was
            // checkout and this is not checkout#payment, or the last URL was checkout#payment and
            // this is not checkout. From checkout to the cart page, the history is cleared; from
            // checkout to checkout#payment, nothing happens.
            if(url.contains("https://www.shop.example/") && (((MainActivity) activity).session.getLastUrl().equals("https://www.shop.example/checkout/") && !url.equals("https://www.shop.example/checkout/#payment") || ((MainActivity) activity).session.getLastUrl().equals("https://www.shop.example/checkout/#payment") &&  !url.equals("https://www.shop.example/checkout/"))){
                ((MainActivity) activity).session.saveLastUrl("https://www.shop.example/");
                webView.clearHistory();
            }
            // Reaching the home page drops the back history, so Back cannot step behind home.
            if(url.equals("https://www.shop.example/")){
                webView.clearHistory();
            }
            // One-shot: the first wishlist index page that finishes after the flag is raised moves
            // on to the checkout URL.
            if(AppGlobals.wishlistRedirect && url.contains("https://www.shop.example/wishlist/index/index/")){
                AppGlobals.wishlistRedirect = false;
                String cartUrl = "https://www.shop.example/checkout/";
                view.loadUrl(cartUrl);

            }


            // The sign-in dialog stays open only on the login referer and login post pages.
            if(!url.contains("https://www.shop.example/customer/account/login/referer") &&  !url.contains("https://www.shop.example/customer/account/loginPost") && ((MainActivity) activity).signInDialog.isShowing()) {
                ((MainActivity) activity).signInDialog.dismiss();
            }


            // Loaded again after each finished page until onPageStarted or
            // shouldOverrideUrlLoading sees that URL start and clears it.
            if(!AppGlobals.pendingUrl.equals("")) {
                if(((MainActivity) activity).accountDialog.isShowing()) {
                    ((MainActivity) activity).accountDialog.dismiss();
                }
                view.loadUrl(AppGlobals.pendingUrl);
            }

            if(url.contains("https://www.shop.example/checkout/onepage/success/")) {

                if(((MainActivity) activity).orderDialog.isShowing()) {
                    ((MainActivity) activity).orderDialog.dismiss();
                }
            }

            // Closing the order dialog on the cart page also clears orderPlaced, so script
            // injection resumes there.
            if(url.contains("https://www.shop.example/checkout/cart/")) {
                if(((MainActivity) activity).orderDialog.isShowing()) {
                    AppGlobals.orderPlaced = false;
                    ((MainActivity) activity).orderDialog.dismiss();
                }
            }

            // A logout ends on the base or login URL; the dialog closes and the method returns, so
            // the URL saving below is skipped for that page.
            if(((MainActivity) activity).logoutDialog.isShowing()) {
                if(url.equals(AppGlobals.buildUrl("")) || url.equals(AppGlobals.buildUrl("customer/account/login/"))) {
                    ((MainActivity) activity).logoutDialog.dismiss();
                    return;
                }
            }

            // loginDialog is not null-checked here, unlike some later dialogs, so it must exist
            // whenever a page finishes online.
            if(((MainActivity) activity).loginDialog.isShowing()) {
                ((MainActivity) activity).loginDialog.dismiss();
            }

            if(url.startsWith(AppGlobals.buildUrl("customer/account")) && ((MainActivity) activity).accountDialog.isShowing()) {
                ((MainActivity) activity).accountDialog.dismiss();
            }


            // The sign-up dialog closes on any of these exact URLs built from AppGlobals.buildUrl.
            if(((MainActivity) activity).signupDialog != null) {
                if(url.equals(AppGlobals.buildUrl("customer/account/create/")) || url.equals(AppGlobals.buildUrl("customer/account/forgotpassword/")) || url.equals(AppGlobals.buildUrl("checkout/")) || url.equals(AppGlobals.buildUrl("customer/account/")) || url.equals(AppGlobals.buildUrl("customer/account/edit/"))) {
                    if(((MainActivity) activity).signupDialog.isShowing()) {
                        ((MainActivity) activity).signupDialog.dismiss();
                    }

                }
            }
            if(((MainActivity) activity).sessionDialog.isShowing()) {
                ((MainActivity) activity).sessionDialog.dismiss();
            }

            // The saved last URL drives the account redirect in shouldOverrideUrlLoading and the
            // checkout test above on the next finished page.
            if(url.contains("https://www.shop.example/")) {
                ((MainActivity) activity).session.saveLastUrl(url);
            }

            // Off-domain pages are saved too; only URLs containing the login path are left out.
            if(!url.contains("https://www.shop.example/customer/account/login/")) {
                ((MainActivity) activity).session.saveLastUrlExceptLogin(url);
            }

            if(url.equals("https://www.shop.example/")) {
                if(((MainActivity) activity).homeDialog.isShowing()) {
                    ((MainActivity) activity).homeDialog.dismiss();
                }
            }

            // One-shot: a raised flag closes the account dialog on the next finished page and is
            // then cleared.
            if(AppGlobals.sessionDialogPending) {
                if (((MainActivity) activity).accountDialog.isShowing()) {
                    ((MainActivity) activity).accountDialog.dismiss();
                }
                AppGlobals.sessionDialogPending = false;
            }

            // Clearing refreshAccount here stops shouldOverrideUrlLoading from redirecting on that
            // flag after this page.
            if(AppGlobals.refreshAccount) {
                AppGlobals.refreshAccount = false;
                if (((MainActivity) activity).accountDialog.isShowing()) {
                    ((MainActivity) activity).accountDialog.dismiss();
                }
            }

            // Only cleared here; nothing in this method acts on it.
            if(AppGlobals.reloadPending) {
                AppGlobals.reloadPending = false;
            }

            // The family card dialog closes only on the menu URL or the exact FAQ anchor URL.
            if(((MainActivity) activity).familyCardDialog.isShowing()) {
                if(url.equals(AppGlobals.menuUrl) || url.equals("https://www.shop.example/customer-service/faq#familycardmembership")) {
                    ((MainActivity) activity).familyCardDialog.dismiss();
                }
            }


        }

        @Override
        public void onPageCommitVisible (WebView view, String url) {
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bar and portrait lock are restored only when the bar is hidden, and that check
        // throws if the host has no support action bar.
        if(!((AppCompatActivity) getActivity()).getSupportActionBar().isShowing()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        }
        // Each resume drops a wishlist redirect state (1) or a checkout login state (0) left from
        // before, and sets redirectState to -1.
        AppGlobals.loginAction = 0;
        AppGlobals.redirectState = -1;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelled and dropped so a timer created elsewhere does not keep running while the
        // fragment is paused.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing rootView makes the next onCreateView build and configure a new WebView instead
        // of returning the destroyed one.
        rootView = null;
        webView.destroy();
        webView = null;
        timer = null;
        // With activity cleared, bridge calls that arrive after this point do nothing, since each
        // one checks it for null.
        activity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets redirectState to 0, so login-page navigations take the full session-clearing branch
     * until a wishlist-add request or onResume changes it. The native login is shown only while
     * logged out.
     */
    public void showLoginPage() {
        AppGlobals.redirectState = 0;
        if(!((MainActivity) activity).session.isLoggedIn()) {
            ((MainActivity) activity).showLoginFragment();
            ((MainActivity) activity).sessionDialog.dismiss();
        }
    }

}
