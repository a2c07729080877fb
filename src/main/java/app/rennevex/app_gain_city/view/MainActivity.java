/*
 * Hosts the app's main screen: a drawer menu with a login or logout panel, a toolbar with search
 * and a cart badge, and a content area where a web page fragment, barcode reader, login, guest
 * notice, error and family card fragments take turns. Almost every action ends in loadPage, which
 * stores the target URL in AppGlobals.currentUrl and then shows or refreshes the WebFragment
 * tagged "MainFragmentTag". Login flows ask for a token over Retrofit, keep it in
 * AppGlobals.authToken with a "Bearer " prefix, and then load a login page URL. SessionPrefs and
 * the static AppGlobals flags carry state between these callbacks, the lifecycle methods and the
 * fragments. onCreate must build the spinner dialogs, the session and the views before any flow
 * that shows a dialog or reads the session can run.
 */
package app.rennevex.app_gain_city.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.rennevex.app_gain_city.AppGlobals;
import app.rennevex.app_gain_city.AppUtils;
import app.rennevex.app_gain_city.R;
import app.rennevex.app_gain_city.Barcode.BarcodeCallbacks;
import app.rennevex.app_gain_city.Barcode.BarcodeReaderFragment;
import app.rennevex.app_gain_city.network.client.ApiService;
import app.rennevex.app_gain_city.network.client.RetrofitClient;
import app.rennevex.app_gain_city.network.model.MembershipInfo;
import app.rennevex.app_gain_city.network.model.MenuItem2;
import app.rennevex.app_gain_city.network.model.TreeNode;
import app.rennevex.app_gain_city.prefs.SessionPrefs;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import multilist.ItemInfo;
import multilist.MultiLevelAdapter;
import multilist.MultiLevelListView;
import multilist.OnItemClickListener;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives barcode results from BarcodeReaderFragment and the GoogleApiClient connection
 * callbacks; the three connection callbacks have empty bodies, so the client's connection state
 * changes nothing on this screen.
 */
public class MainActivity extends AppCompatActivity implements BarcodeCallbacks.ResultListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Stays null until onCreateOptionsMenu finds it inside the cart action view. updateCartBadge
     * does nothing while it is null, so count changes made before the menu exists are applied once
     * onCreateOptionsMenu calls updateCartBadge itself.
     */
    public TextView cartBadge = null;
    final int startMode = 1;
    boolean isFirstLoad = false;
    //UI Elements
    SpinnerDialog startupDialog;
    /**
     * Each flow has its own SpinnerDialog, so dismissing one flow's spinner leaves the others
     * alone. All of them are created in onCreate, and callers check isShowing before show so that
     * a repeated call does not restart the rotation.
     */
    SpinnerDialog homeDialog;
    SpinnerDialog sessionDialog;
    SpinnerDialog searchDialog;
    SpinnerDialog logoutDialog;
    SpinnerDialog notificationDialog;
    SpinnerDialog signInDialog;
    SpinnerDialog accountDialog;
    SpinnerDialog orderDialog;
    SpinnerDialog cartDialog;
    SpinnerDialog checkoutDialog;
    SpinnerDialog loginDialog;
    SpinnerDialog supportDialog;
    SpinnerDialog familyCardDialog;
    SpinnerDialog signupDialog;
    SpinnerDialog defaultDialog;
	/**
	 * Set from the search action view in onCreateOptionsMenu and null until then.
	 */
	EditText searchField;
    /**
     * Typing here sets AppGlobals.emailFocused, which updateMenuLayout reads to give focus back
     * after it rebuilds the drawer.
     */
    EditText emailField;
    EditText passwordField;
	Menu optionsMenu;
	SplitToolbar toolbar;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    RelativeLayout refreshLayout;
    RelativeLayout menuLayout;
    LinearLayout loginMenuLayout;
    RelativeLayout logoutMenuLayout;

    // Login/Session Related Fields
    String email, password;
    /**
     * Holds a Credential built after a successful typed login, or the one returned for request
     * code 23 in onActivityResult. Every failed login sets it back to null, and so does the end of
     * request code 1.
     */
    public Credential credential;
    GoogleApiClient googleApiClient;
    SessionPrefs session;
    /**
     * This class only clears this flag, in onActivityResult for request codes 23 and 22.
     */
    boolean credentialPending;
    /**
     * This class only clears this flag, in onActivityResult for request code 22.
     */
    boolean saveHintPending;
    /**
     * Built in onCreate with forceEnableSaveDialog, and set to null in onDestroy.
     */
    CredentialsClient credentialsClient;

    //Menu Related
    RelativeLayout menuContainer;
    /**
     * MenuLoadTask detaches this list from menuContainer while the menu loads, and
     * updateMenuLayout is what adds it back. Both check getParent first, because adding a view
     * that already has a parent throws.
     */
    MultiLevelListView menuListView;

    /**
     * Its checked state is mirrored into AppGlobals.savePassword by setupSavePasswordCheckBox, and
     * loginAndSave reads that flag.
     */
    CheckBox savePasswordCheckBox;

    private Button signInButton;
    private Button createAccountButton;

    /**
     * Removes every WebView cookie. On API 21 and later, removeAllCookies is followed by flush so
     * the removal is written out. Older releases go through CookieSyncManager, which must be
     * created before sync is called.
     */
    public void clearCookies(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.sync();
        }
    }

    /**
     * onCreate is called again after onDestroy has nulled the fields, so every field used by later
     * callbacks is rebuilt here before a page can load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the system font scale is not 1.0, scaledDensity is forced to equal density, so sp
        // sizes draw like dp. For example, with density 2.0 and fontScale 1.3, one sp would take
        // 2.6 px and takes 2.0 px after this. Any failure is logged and startup goes on without
        // the adjustment.
        try{
            // keep the layout independent of the system font scale
            if(getResources().getConfiguration().fontScale != 1.0f)
            {
                Configuration configuration=getResources().getConfiguration();
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(metrics);
                metrics.scaledDensity = metrics.density;

                configuration.densityDpi= metrics.densityDpi;
                configuration.fontScale=1.0f;
                getApplicationContext().createConfigurationContext(configuration);
                createConfigurationContext(configuration);
            }
        }catch (Exception exception){
            exception.printStackTrace();
            AppUtils.logException(this, exception);
        }

        // AppGlobals is static and outlives the activity, so a relaunch in the same process would
        // otherwise begin with the previous cart count, token, menu and flags. Both resets run
        // before anything reads those values.
        resetAppState();
        clearLoginState();

        //Reset Spinners
        sessionDialog = new SpinnerDialog(this,R.drawable.prg_spinner);
        searchDialog = new SpinnerDialog(this,R.drawable.prg_spinner);
        logoutDialog = new SpinnerDialog(this,R.drawable.prg_spinner);
        notificationDialog = new SpinnerDialog(this,R.drawable.prg_spinner);
        loginDialog = new SpinnerDialog(this,R.drawable.prg_spinner);
        orderDialog = new SpinnerDialog(this,R.drawable.prg_spinner);
        cartDialog = new SpinnerDialog(this,R.drawable.prg_spinner);
        checkoutDialog = new SpinnerDialog(this,R.drawable.prg_spinner);
        signInDialog = new SpinnerDialog(this,R.drawable.prg_spinner);
        homeDialog = new SpinnerDialog(this,R.drawable.prg_spinner);
        defaultDialog = new SpinnerDialog(this,R.drawable.prg_spinner);
        startupDialog = new SpinnerDialog(this,R.drawable.prg_spinner);
        familyCardDialog = new SpinnerDialog(this,R.drawable.prg_spinner);
        signupDialog = new SpinnerDialog(this,R.drawable.prg_spinner);
        supportDialog = new SpinnerDialog(this,R.drawable.prg_spinner);
        accountDialog = new SpinnerDialog(this,R.drawable.prg_spinner);

        // Makes the next onResume take its first-start branch exactly once; onResume sets the flag
        // back to false at its end.
        AppGlobals.firstStart = true;

        // Only started when a network is available. The outcome is handled in
        // VersionCheckTask.onPostExecute, which may block the app with a dialog.
        if (AppUtils.isNetworkAvailable(MainActivity.this)) {
            //check for update
            new VersionCheckTask(this, MainActivity.this,  AppGlobals.versionUrl).execute();
        }
		
        // forceEnableSaveDialog makes the Credentials API show its save dialog even where it would
        // otherwise skip it.
        credentialsClient =  Credentials.getClient(this,
                new CredentialsOptions.Builder().forceEnableSaveDialog().build());

        // Restore preferences
        session = new SessionPrefs(getApplicationContext());

        // Chains to the handler that was installed before. Each uncaught exception is printed and
        // logged through AppUtils first and then passed on, so the process still ends the way the
        // platform ends it. If no earlier handler exists, the exception stops after logging.
        final Thread.UncaughtExceptionHandler platformHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                e.printStackTrace();
                AppUtils.logException(MainActivity.this, e);
                if (platformHandler != null) {
                    platformHandler.uncaughtException(thread, e); // ends the process as the platform does
                }
            }
        });

        // Must come before every findViewById, both here and in initViews.
        setContentView(R.layout.activity_main);
        savePasswordCheckBox = (CheckBox) findViewById(R.id.chksavePassword);
        setupSavePasswordCheckBox();
        // The sign-in options request the account email and are registered with the client
        // together with the credentials API. The client connects here and disconnects in onStop.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(Auth.CREDENTIALS_API)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        googleApiClient.connect();
        //initialize view and elements
        initViews();
        //check for menu
        AsyncTask<Void, Void, Void> myMenuTask = new MenuLoadTask(this);
        // Runs after initViews because its onPreExecute works on refreshLayout, menuContainer and
        // menuListView.
        myMenuTask.execute();

        // Deletes the whole cache directory on every creation of the activity; errors are logged
        // and then ignored.
        clearAppCache(this);

        clearCookies();

        // Online with a saved password, an automatic login starts; online without one, the session
        // is cleared and the home page loads. Offline, nothing loads here, and onResume's
        // first-start branch shows a dialog instead.
        if (AppUtils.isNetworkAvailable(this)) {
            // App has connection
            // check if logins saved, if not show home page
            if (session.isPasswordSaved()) {
                if(!sessionDialog.isShowing()) {
                    sessionDialog.show();
                }
                // loggedIn is set before the token arrives. The first-start check in onResume,
                // loggedIn or no saved password, therefore takes its first branch, which does
                // nothing while online.
                AppGlobals.autoLogin = true;
                AppGlobals.loggedIn = true;
                email = session.getCustomerEmail();
                password = session.getPassword();
                loginWithProgress(session.getCustomerEmail(), session.getPassword());
            } else {
                // With no saved password, any stale login in prefs is cleared and the badge is
                // hidden before the home page loads. The home URL is also recorded with
                // saveLastUrl.
                clearSession();
                updateCartBadge();

                if (!startupDialog.isShowing()) {
                    startupDialog.show();
                }
                session.saveLastUrl(AppGlobals.getHomeUrl());
                loadPage(AppGlobals.getHomeUrl());
            }
        }
    }

    /**
     * Finds the views and wires the drawer toggle, the login buttons and the text watchers. It
     * requires session to be non-null, because it reads session.isLoggedIn and ends with
     * updateMenuLayout.
     */
    public void initViews() {
        toolbar = (SplitToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        emailField = (EditText) findViewById(R.id.email);
        // The two watchers keep exactly one focus flag set: whichever field changed last sets its
        // own flag and clears the other. updateMenuLayout uses this to put focus back.
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppGlobals.emailFocused = true;
                AppGlobals.passwordFocused = false;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        passwordField = (EditText) findViewById(R.id.password);
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppGlobals.emailFocused = false;
                AppGlobals.passwordFocused = true;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Inflated without a parent. It is attached to menuContainer only while the menu is
        // loading or has failed to load.
        refreshLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_refresh, null, false);
        menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);
        loginMenuLayout = (LinearLayout) findViewById(R.id.menu_login_layout);
        logoutMenuLayout = (RelativeLayout) findViewById(R.id.menu_logout_layout);
        menuListView = (MultiLevelListView) findViewById(R.id.lvExp);
        menuContainer = (RelativeLayout) findViewById(R.id.parentlvExp);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this, /* host Activity */
                drawerLayout, /* DrawerLayout object */
                toolbar,  /* nav drawer icon to replace 'Up' caret */
                R.string.navigation_drawer_open,  /* "open drawer" description */
                R.string.navigation_drawer_close);  /* "close drawer" description */

        drawerLayout.addDrawerListener(drawerToggle);
        // With the drawer indicator disabled, the toolbar shows the custom icon, and its clicks go
        // to the toolbar navigation listener below, which opens the drawer.
        drawerToggle.setDrawerIndicatorEnabled(false);

        // custom menu icon for the toolbar navigation button
        drawerToggle.setHomeAsUpIndicator(R.drawable.icon_menu);

        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(GravityCompat.START); //OPEN Drawer
            }
        });
        drawerToggle.syncState();

        // A null tint list keeps each navigation item icon in its own colours instead of a theme
        // tint.
        navigationView.setItemIconTintList(null);

        // Offline and not logged in, both the stored session and the cookies are cleared, so the
        // drawer shows the login panel.
        if(!AppUtils.isNetworkAvailable(this) && !session.isLoggedIn()) {
            resetSession();
        }

        signInButton = (Button) findViewById(R.id.email_sign_in_button);
        createAccountButton = (Button) findViewById(R.id.create_new_account);
        signInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnLogin(v);
            }
        });
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createaccount(v);
            }
        });
        updateMenuLayout();
    }

    /**
     * Checks in a fixed order: open drawer, visible family card, visible login fragment, visible
     * error fragment, web fragment at the site root, web fragment with or without history, the
     * back stack, and finally exit. The first match wins.
     */
    @Override
    public void onBackPressed() {
        // check if drawer/menu opened
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            FragmentManager mF = getSupportFragmentManager();
            WebFragment mFragment = (WebFragment) mF.findFragmentByTag("MainFragmentTag");
            LoginFragment lFragment = (LoginFragment) mF.findFragmentByTag("LoginFragment");
            FamilyCardFragment FCFragment = (FamilyCardFragment) mF.findFragmentByTag("FamilyCardFragment");
            // Portrait mode, the action bar and the drawer are restored before the family card is
            // removed, and then the last URL other than a login page is loaded again.
            if(FCFragment != null && FCFragment.isVisible()){
                unlockPortrait();
                FragmentTransaction ft = mF.beginTransaction();
                ft.remove(FCFragment).commit();
                loadPage(session.getLastUrlExceptLogin());
            }else {
                // Both the web fragment and the login fragment are removed in separate commits.
                // loadPage then re-adds or creates the web fragment for the last URL other than a
                // login page.
                if (lFragment != null && lFragment.isVisible()) {
                    FragmentTransaction ft = mF.beginTransaction();
                    ft.remove(mFragment);
                    ft.commit();
                    ft = mF.beginTransaction();
                    ft.remove(lFragment).commit();
                    loadPage(session.getLastUrlExceptLogin());
                } else {
                    // check if barcode fragment is open
                    BarcodeReaderFragment bcodeFragment = (BarcodeReaderFragment) mF.findFragmentByTag("Barcode-reader");
                    if (bcodeFragment != null) {
                        bcodeFragment.isVisible();
                    }
                    ErrorFragment eFragment = (ErrorFragment) mF.findFragmentByTag("ErrorFragment");
                    // check if error fragment is open
                    if (eFragment != null && eFragment.isVisible()) {
                        AppUtils.exitApp(this);
                    }
                    // check if mFragment home open
                    else if ((mFragment != null) && mFragment.isVisible() && mFragment.webView.getUrl() != null && mFragment.webView.getUrl().equals(AppGlobals.buildUrl(""))) {
                        AppUtils.exitApp(this);
                    }
                    // check if mFragment is open and webview available for go back
                    else if ((mFragment != null) && mFragment.isVisible()) {
                        if (mFragment.webView.canGoBack()) {
                            mFragment.webView.goBack();
                        } else {
                            AppUtils.exitApp(this);
                        }
                    }
                    // check if any other fragment open and backsatack available
                    else if (mF.getBackStackEntryCount() >= 1) {
                        mF.popBackStack();
                    } else {
                        AppUtils.exitApp(this);
                    }
                }
            }
        }
    }

    /**
     * Clears cookies again and drops the references to views, dialogs, clients and the session.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        clearCookies();
        startupDialog = null;
        familyCardDialog=null;
        credentialsClient = null;
        optionsMenu = null;
        searchField = null;
        toolbar = null;
        emailField = null;
        passwordField = null;
        cartBadge = null;
        drawerLayout = null;
        navigationView = null;
        refreshLayout = null;
        sessionDialog = null;
        searchDialog = null;
        defaultDialog = null;
        logoutDialog = null;
        notificationDialog = null;
        signInDialog = null;
        homeDialog = null;
        orderDialog = null;
        loginDialog = null;
        cartDialog = null;
        checkoutDialog = null;
        menuLayout = null;
        loginMenuLayout = null;
        logoutMenuLayout = null;
        credential = null;
        googleApiClient = null;
        session = null;
        signupDialog = null;
        supportDialog = null;
        accountDialog = null;
        menuListView = null;
        savePasswordCheckBox = null;
        menuContainer = null;
    }

    /**
     * Takes the badge and the search field from the action views. updateCartBadge runs after
     * cartBadge is assigned, so a count set before the menu existed appears now. optionsMenu is
     * kept for searchGCweb and doSearch, which assume it is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        final MenuItem menuItem = menu.findItem(R.id.action_cart);
        View actionView = menuItem.getActionView();
        cartBadge = (TextView) actionView.findViewById(R.id.cart_badge);
        final MenuItem searchMenuItem = menu.findItem(R.id.searchBar);
        View searchView = searchMenuItem.getActionView();
        searchField = (EditText) searchView.findViewById(R.id.searchTxt);
        optionsMenu = menu;
        updateCartBadge();
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search. Returning false for other
                // actions leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch();
                    return true;
                }
                return false;
            }
        });
        return true;
    }

    /**
     * A count of 0 hides the badge, and any other count shows it. For example, 7 is shown as "7"
     * and 150 as "99+". A negative count is not 0 and is not above 99, so it is shown as its
     * number. Visibility is changed only when it differs.
     */
    public void updateCartBadge() {
        try {
            if (cartBadge != null) {
                if (AppGlobals.cartCount == 0) {
                    if(cartBadge.getVisibility() != View.GONE) {
                        cartBadge.setVisibility(View.GONE);
                        cartBadge.setSelected(true);
                    }
                } else {
                    if (AppGlobals.cartCount > 99) {
                        cartBadge.setText("99+");
                    } else {
                        cartBadge.setText(String.valueOf(AppGlobals.cartCount));
                    }
                    if(cartBadge.getVisibility() != View.VISIBLE) {
                        cartBadge.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logException(this, e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * This method does not call setIntent, so getIntent in onResume keeps returning the launching
     * intent. Extras delivered this way are handled here and nowhere else. Each extra is removed
     * after reading so the same intent is not handled twice.
     */
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        AppGlobals.loadCounter = 0;
        AppGlobals.selectedPosition = -1;

        // A notification URL is loaded at once when online. Offline, a blocking dialog waits for a
        // connection.
        if (intent.hasExtra("loadNotificationURL")) {
            final String url = intent.getStringExtra("loadNotificationURL");
            intent.removeExtra("loadNotificationURL");

            if(!notificationDialog.isShowing()) {
                notificationDialog.show();
            }

            if(!AppUtils.isNetworkAvailable(this)){
                // The positive button gets an empty dialog listener here and is replaced below by
                // a View listener. A press while still offline therefore leaves the dialog open,
                // and it closes only once a connection exists and the URL has been loaded.
                final AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage(getResources().getString(R.string.noInternetDialog))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }})
                        .setCancelable(false)
                        .create();

                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                // getButton returns a button only after show, so the listener is replaced after
                // the dialog is shown.
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                        if (activeNetwork != null && activeNetwork.isConnected()) {
                            AppGlobals.currentUrl = url;
                            loadPage(url);
                            dialog.dismiss();
                        }
                    }
                });
            } else{
                AppGlobals.currentUrl = url;
                loadPage(url);
            }

        } else if (intent.hasExtra("image")) {
            // Read through getExtras().get(...).toString(), so any type of extra value becomes a
            // URL string. Otherwise it is handled the same way as the notification URL above.
            final String url = intent.getExtras().get("image").toString();
            intent.removeExtra("image");

            if(!notificationDialog.isShowing()) {
                notificationDialog.show();
            }

            if(!AppUtils.isNetworkAvailable(this)){
                final AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage(getResources().getString(R.string.noInternetDialog))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }})
                        .setCancelable(false)
                        .create();

                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                        if (activeNetwork != null && activeNetwork.isConnected()) {
                            AppGlobals.currentUrl = url;
                            loadPage(url);
                            dialog.dismiss();
                        }
                    }
                });
            } else{
                AppGlobals.currentUrl = url;
                loadPage(url);
            }
        }
    }

    /**
     * Reads the launching intent in order: an "image" extra, then "loadNotificationURL", then the
     * one-time first-start checks. loadCounter and selectedPosition are reset on every resume, as
     * in onNewIntent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppGlobals.loadCounter = 0;
        AppGlobals.selectedPosition = -1;

        final Intent intent = getIntent();
        if ((intent != null) && intent.hasExtra("image")) {
            final String url = intent.getStringExtra("image");
            // Removing the extra keeps the same URL from loading again on the next resume, since
            // getIntent keeps returning this intent.
            intent.removeExtra("image");

            if(!notificationDialog.isShowing()) {
                notificationDialog.show();
            }

            // With a saved password the URL is stored in AppGlobals.pendingUrl when online, and no
            // page loads here. Offline, the dialog both stores it and loads it once connected.
            if (session.isPasswordSaved()) {
                if(!AppUtils.isNetworkAvailable(this)){
                    final AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle("Error")
                            .setMessage(getResources().getString(R.string.noInternetDialog))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }})
                            .setCancelable(false)
                            .create();

                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                            if (activeNetwork != null && activeNetwork.isConnected()) {
                                AppGlobals.pendingUrl = url;
                                loadPage(url);
                                dialog.dismiss();
                            }
                        }
                    });
                } else{
                    AppGlobals.pendingUrl = url;
                }
            } else {
                // Without a saved password, the session and cookies are reset before the URL loads
                // as a guest.
                resetSession();
                AppGlobals.currentUrl = url;
                if(!AppUtils.isNetworkAvailable(this)){
                    final AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle("Error")
                            .setMessage(getResources().getString(R.string.noInternetDialog))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }})
                            .setCancelable(false)
                            .create();

                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                            if (activeNetwork != null && activeNetwork.isConnected()) {
                                loadPage(url);
                                dialog.dismiss();
                            }
                        }
                    });
                } else{
                    loadPage(url);
                }
            }

        } else if ((intent != null) && intent.hasExtra("loadNotificationURL")) {
            final String url = intent.getStringExtra("loadNotificationURL");
            intent.removeExtra("loadNotificationURL");

            if(!notificationDialog.isShowing()) {
                notificationDialog.show();
            }

            AppGlobals.currentUrl = url;
            if(!AppUtils.isNetworkAvailable(this)){
                final AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage(getResources().getString(R.string.noInternetDialog))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }})
                        .setCancelable(false)
                        .create();

                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                        if (activeNetwork != null && activeNetwork.isConnected()) {
                            loadPage(url);
                            dialog.dismiss();
                        }
                    }
                });
            } else{
                loadPage(url);
            }
        } else if(AppGlobals.firstStart) {
            // True for a fresh start with no saved password, and for the automatic login started
            // in onCreate, which already set loggedIn.
            if(AppGlobals.loggedIn || !session.isPasswordSaved()) {
                if(!AppUtils.isNetworkAvailable(this)){
                    final AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle("Error")
                            .setMessage(getResources().getString(R.string.checkInternetDialog))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }})
                            .setCancelable(false)
                            .create();

                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                            if (activeNetwork != null && activeNetwork.isConnected()) {
                                loadPage("https://www.shop.example/");
                                dialog.dismiss();
                            }
                        }
                    });
                }
            } else {
                if(!AppUtils.isNetworkAvailable(this)){
                    final AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle("Error")
                            .setMessage(getResources().getString(R.string.tryLoginDialog))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }})
                            .setCancelable(false)
                            .create();

                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                            // Repeats the automatic login from onCreate once a connection exists:
                            // spinner, flags, then loginWithProgress with the saved email and
                            // password.
                            if (activeNetwork != null && activeNetwork.isConnected()) {
                                sessionDialog.show();
                                AppGlobals.autoLogin = true;
                                AppGlobals.loggedIn  = true;
                                email = session.getCustomerEmail();
                                password = session.getPassword();
                                loginWithProgress(session.getCustomerEmail(), session.getPassword());
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        }
        // Cleared whatever branch ran, so later resumes handle only intent extras.
        AppGlobals.firstStart = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The client is disconnected before the superclass stops; it was connected in onCreate.
     */
    @Override
    public void onStop() {
        googleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Request code 1 ends a credential save, with a toast on success. Code 23 returns a chosen
     * Credential, which starts loginWithCredential. Code 22 clears both pending flags. Every other
     * code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(this, "Credentials saved", Toast.LENGTH_SHORT).show();
            }
            this.credential = null;
        }
        else if (requestCode == 23) {
            if (resultCode == Activity.RESULT_OK && data!=null) {
                // Reads the Credential parcel under the key used by the Credentials API; a
                // cancelled result or missing data skips the login but still clears
                // credentialPending.
                Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
                this.credential = credential;
                loginWithCredential(credential);
            }
            this.credentialPending=false;
        }
        else if(requestCode == 22) {
            this.credentialPending=false;
            this.saveHintPending=false;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // Button onClick actions
    public void goHome(View v) {
        loadPage(AppGlobals.buildUrl(""));
    }

    public void showCart(View v) {
        loadPage(AppGlobals.buildUrl("checkout/cart/"));
    }

    /**
     * Offline shows the no-internet dialog. Logged out opens the drawer, where the login panel is.
     * Logged in loads the account page with its own spinner.
     */
    public void showMemCard(View v) {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoInternetDialog(this);
        } else if (!session.isLoggedIn()) {
            drawerLayout.openDrawer(GravityCompat.START); //OPEN Drawer
        } else {
            if (!accountDialog.isShowing()) {
                accountDialog.show();
            }
            loadPage(AppGlobals.buildUrl("customer/account/"));
        }
    }

    /**
     * Reuses the tagged reader fragment when one exists. If it is on the back stack but hidden,
     * popBackStack with flag 0 removes the entries above it and keeps it, which brings it back. A
     * new or detached reader is put in the content area with a back stack entry.
     */
    public void scanBarcode(View v) {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoInternetDialog(this);
        } else {
            FragmentManager mF = getSupportFragmentManager();
            FragmentTransaction ft = mF.beginTransaction();
            BarcodeReaderFragment bcFragment = (BarcodeReaderFragment) mF.findFragmentByTag("Barcode-reader");
            if (bcFragment == null) {
                bcFragment = new BarcodeReaderFragment();
            } else {
                if (!bcFragment.isVisible()) {
                    mF.popBackStack("Barcode-reader", 0);
                }
            }
            if (!bcFragment.isAdded()) {
                ft.replace(R.id.category_cont, bcFragment, "Barcode-reader");
                ft.addToBackStack("Barcode-reader");
                ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                ft.commit();
            }
        }
    }

    public void openChat(View v) {
        Intent chatIntent = new Intent(this, PureChatWebViewActivity.class);
        startActivity(chatIntent);
    }

    /**
     * Page loads and dialogs go through runOnUiThread, so they run on the main thread whatever
     * thread delivers the scan. A shop URL becomes the current page and sets barcodeScanned.
     * Anything else gets an error dialog.
     */
    @Override
    public void onBarcodeScanned(final Barcode barcode) {
        if (isShopUrl(barcode.rawValue)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppGlobals.barcodeScanned = true;
                    AppGlobals.currentUrl = barcode.rawValue;
                    loadPage(AppGlobals.currentUrl);
                }
            });
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Example Store App")
                    .setPositiveButton(R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });

            // An empty raw value gets the failure message; a non-empty value that is not a shop
            // URL gets the error message.
            if (barcode.rawValue.equals("")) {
                builder.setMessage(getString(R.string.barcode_failure));
            } else {
                builder.setMessage(getString(R.string.barcode_error));
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                }
            });
        }
    }

    /**
     * True only when the text matches Patterns.WEB_URL and its host is the shop domain itself or
     * ends with a dot followed by that domain. A subdomain passes, while a host that merely begins
     * with the shop domain and continues with another domain fails. Hosts that parse as null fail.
     */
    private boolean isShopUrl(String url) {
        boolean valid = false;
        if (Patterns.WEB_URL.matcher(url).matches()) {
            valid = false;
            String host = Uri.parse(url).getHost();
            if (host != null && (host.equals("shop.example") || host.endsWith(".shop.example"))) {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Checks drawerLayout for null because onDestroy sets it to null while callbacks may still
     * arrive.
     */
    public void closeDrawer() {
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        }
    }

    /**
     * Leaves refreshLayout in the menu area with its retry button showing, and btnRefresh starts a
     * new MenuLoadTask from there.
     */
    private void showRefreshError() {
        refreshLayout.findViewById(R.id.progressBar).setVisibility(View.GONE);
        refreshLayout.findViewById(R.id.refresh_btn).setVisibility(View.VISIBLE);
    }

    public void btnRefresh(View v) {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoInternetDialog(this);
        } else {
            // grid or circular loading.
            AsyncTask<Void, Void, Void> myMenuTask = new MenuLoadTask(MainActivity.this);
            myMenuTask.execute();
        }
    }

    /**
     * Fetches the drawer menu with the bearer Retrofit client. On success it stores the list in
     * AppGlobals.menuItems and installs a fresh adapter and click listener. updateMenuLayout then
     * puts menuListView back into menuContainer, and the refresh layout is removed. Every failure
     * path leaves the retry button showing.
     */
    public void loadMenu() {
        ApiService service = RetrofitClient.getBearerRetrofit().create(ApiService.class);
        final Call<ArrayList<MenuItem2>> menuCall = service.getMenu();
        if (menuCall != null) {
            menuCall.enqueue(new Callback<ArrayList<MenuItem2>>() {
                @Override
                public void onResponse(Call<ArrayList<MenuItem2>> call, Response<ArrayList<MenuItem2>> response) {
                    if (response.isSuccessful()) {
                        // Stored before buildRootNodes is called, which takes no arguments. The
                        // root nodes are built after the new list is in place.
                        AppGlobals.menuItems = response.body();

                        MenuListAdapter adapter = new MenuListAdapter();
                        menuListView.setAdapter(adapter);

                        //Add event for item click
                        menuListView.setOnItemClickListener(mOnItemClickListener);

                        //fill data for adapter
                        adapter.setItems(MenuTreeBuilder.buildRootNodes());
                        updateMenuLayout();
                        // The refresh layout is removed only if it is still attached; otherwise
                        // removeView would have nothing to remove.
                        if (refreshLayout.getParent() != null) {
                            menuContainer.removeView(refreshLayout);
                        }
                    } else {
                        showRefreshError();
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<MenuItem2>> call, Throwable t) {
                    showRefreshError();
                }
            });
        } else {
            showRefreshError();
        }
    }

    /**
     * Leaf clicks: "Store Location" opens the map activity, "/video-call" opens a chooser for the
     * full URL, "#" does nothing, and any other URL loads in the web fragment. skipDrawerClose is
     * set before loadPage so loadPage leaves the drawer alone, and the drawer is then closed
     * explicitly.
     */
    private final OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClicked(MultiLevelListView parent, View view, Object item, ItemInfo itemInfo) {
            TreeNode node = (TreeNode) item;
            Log.d("mOnItemClickListener", node.getLabel());
            Log.d("mOnItemClickListener", node.getUrl());
            // Matches on the label text, not on the URL, so renaming the entry on the server
            // changes which branch runs.
            if (node.getLabel().equals("Store Location")) {
                Log.d("mOnItemClickListener if", node.getUrl());
                AppGlobals.skipDrawerClose = true;
                Intent mapIntent = new Intent(getApplicationContext(), StoreMapActivity.class);
                startActivity(mapIntent);
                closeDrawer();
            } else if (node.getUrl().equals("/video-call")) {
                AppGlobals.skipDrawerClose = true;
                closeDrawer();

                Intent intentCall = new Intent(Intent.ACTION_VIEW);
                intentCall.setData(Uri.parse(AppGlobals.buildUrl(node.getUrl())));
                Intent intent = Intent.createChooser(intentCall, "Open video call with our supporters!");
                startActivity(intent);
            } else if (node.getUrl().equals("#")) {
                // do nothing
            } else {
                Log.d("mOnItemClickListener ee", node.getUrl());
                AppGlobals.skipDrawerClose = true;
                // Pages opened from the menu use familyCardDialog as their spinner. The full URL
                // is also kept in AppGlobals.menuUrl.
                if(!familyCardDialog.isShowing()) {
                    familyCardDialog.show();
                }
                AppGlobals.menuUrl = AppGlobals.buildUrl(node.getUrl());
                loadPage(AppGlobals.buildUrl(node.getUrl()));
                closeDrawer();
            }
        }

        // Group headers load their own URL unless it is "#". Here skipDrawerClose makes loadPage
        // skip closing the drawer, and nothing closes it afterwards, so the drawer stays open on
        // the loaded page.
        @Override
        public void onGroupItemClicked(MultiLevelListView parent, View view, Object item, ItemInfo itemInfo) {
            TreeNode node = (TreeNode) item;
            Log.d("onGroupItemClicked", node.getLabel());
            Log.d("onGroupItemClicked", node.getUrl());
            if (node.getUrl().equals("#")) {
                // do nothing
            } else {
                AppGlobals.skipDrawerClose = true;
                loadPage(AppGlobals.buildUrl(node.getUrl()));
            }
        }
    };

    /**
     * Holds the activity through a WeakReference, so a pending task does not keep a destroyed
     * activity alive. Every step checks get() for null.
     */
    private static class MenuLoadTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<MainActivity> activityRef;

        public MenuLoadTask(MainActivity context) {
            activityRef = new WeakReference<MainActivity>(context);
        }

        @Override
        protected void onPreExecute() {
            MainActivity mainActivityRef = activityRef.get();
            if (mainActivityRef != null) {
                // run on main thread reference
                if (mainActivityRef.refreshLayout.getParent() == null) {
                    mainActivityRef.menuContainer.removeView(mainActivityRef.menuListView);
                    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    mainActivityRef.refreshLayout.setLayoutParams(param);
                    mainActivityRef.menuContainer.addView(mainActivityRef.refreshLayout);
                }
                mainActivityRef.refreshLayout.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                mainActivityRef.refreshLayout.findViewById(R.id.refresh_btn).setVisibility(View.GONE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // run on background thread reference
                MainActivity mainActivityRef = activityRef.get();
                if (mainActivityRef != null) {
                    mainActivityRef.loadMenu();
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.logException(activityRef.get(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Expands tree nodes lazily: children come from MenuTreeBuilder.buildNodeChildren when a group
     * opens, and isCategory decides whether a row shows an arrow.
     */
    private class MenuListAdapter extends MultiLevelAdapter {

        @Override
        public List<?> getSubItems(Object groupData) {
            TreeNode node = (TreeNode) groupData;
            return MenuTreeBuilder.buildNodeChildren(node);
        }

        @Override
        public boolean isExpandable(Object itemData) {
            TreeNode node = (TreeNode) itemData;
            return MenuTreeBuilder.isCategory(node);
        }

        @Override
        public View getViewForItem(Object itemData, View convertView, ItemInfo itemInfo) {
            MenuItemViewHolder item;
            if (convertView == null) {
                item = new MenuItemViewHolder();
                // Rows are inflated through the same default font scale wrapper as
                // attachBaseContext, so menu text ignores the system font size too.
                LayoutInflater inflater = LayoutInflater.from(DefaultScaleContextWrapper.withDefaultFontScale(MainActivity.this));
                convertView = inflater.inflate(R.layout.data_item, null);
                item.nameView = (TextView) convertView.findViewById(R.id.dataItemName);
                item.arrowView = (ImageView) convertView.findViewById(R.id.dataItemArrow);
                item.levelView = (LevelView) convertView.findViewById(R.id.dataItemLevelBeam);
                item.bottomBorder = (LinearLayout) convertView.findViewById(R.id.boderbelow);
                item.topBorder = (LinearLayout) convertView.findViewById(R.id.boderabove);
                item.parentLayout = (RelativeLayout) convertView.findViewById(R.id.parent2);
                // The holder is stored in the tag, so recycled rows skip the findViewById lookups.
                convertView.setTag(item);
            } else {
                item = (MenuItemViewHolder) convertView.getTag();
            }
            item.nameView.setText(((TreeNode) itemData).getLabel());
            if (itemInfo.isExpandable()) {
                item.arrowView.setVisibility(View.VISIBLE);
                item.arrowView.setImageResource(itemInfo.isExpanded() ? R.drawable.up : R.drawable.down);
            } else {
                item.arrowView.setVisibility(View.GONE);
            }
            TreeNode node = (TreeNode) itemData;
            // Rows are recycled, so each branch sets visibility again. "separator1" hides the row
            // and top border, and "separator2" hides the row but shows the top border. Codes "1",
            // "2" and "3" set colours and show the row. A node whose code matches none of these
            // keeps whatever the previous occupant of the view left.
            if (node.getLabel().equals("separator1")) {
                item.parentLayout.setVisibility(View.GONE);
                item.topBorder.setVisibility(View.GONE);
            } else if (node.getLabel().equals("separator2")) {
                item.parentLayout.setVisibility(View.GONE);
                item.topBorder.setVisibility(View.VISIBLE);
            } else if (node.getCode().equals("1")) {
                item.parentLayout.setVisibility(View.VISIBLE);
                item.nameView.setTextColor(MainActivity.this.getResources().getColor(R.color.colorShopCattxt));
                item.bottomBorder.setBackgroundColor(MainActivity.this.getResources().getColor(R.color.menuGroup1border));
                item.topBorder.setVisibility(View.GONE);
            } else if (node.getCode().equals("2")) {
                item.nameView.setTextColor(MainActivity.this.getResources().getColor(R.color.menuGroup2));
                item.bottomBorder.setBackgroundColor(MainActivity.this.getResources().getColor(R.color.menuGroup1border));
                item.parentLayout.setVisibility(View.VISIBLE);
                item.topBorder.setVisibility(View.GONE);
            } else if (node.getCode().equals("3")) {
                item.parentLayout.setVisibility(View.VISIBLE);
                item.topBorder.setVisibility(View.GONE);
                item.nameView.setTextColor(MainActivity.this.getResources().getColor(R.color.menuGroup2));
                item.bottomBorder.setBackgroundColor(MainActivity.this.getResources().getColor(R.color.menuGroup1border));
            }
            // The level beam reflects the node's depth as reported by ItemInfo.
            item.levelView.setLevel(itemInfo.getLevel());
            return convertView;
        }

        private class MenuItemViewHolder {
            TextView nameView;
            ImageView arrowView;
            LevelView levelView;
            LinearLayout bottomBorder;
            LinearLayout topBorder;
            RelativeLayout parentLayout;
        }
    }

    // Login methods
    public void btnLogin(View v) {
        Log.d("btnLogin", "onclick");
        hideKeyboard();
        if (AppUtils.isNetworkAvailable(this)) {
            // has connectivity
            AppGlobals.credentialLogin = false;
            AppGlobals.authToken = "";
            AppGlobals.cartCount = 0;
            updateCartBadge();
            credential = null;
            updateMenuLayout();

            // check if fields are empty
            if (emailField.getText() == null || passwordField.getText() == null || emailField.getText().toString().trim().length() == 0 || passwordField.getText().toString().trim().length() == 0) {
                if (emailField.getText().toString().trim().length() == 0) {
                    emailField.setError(getString(R.string.emptyEmail));
                }
                if (passwordField.getText().toString().trim().length() == 0) {
                    passwordField.setError(getString(R.string.emptyPassword));
                }
            } else {
                // The values are copied before both fields are emptied, so the request uses what
                // was typed.
                final String fPassword = passwordField.getText().toString();
                final String fEmail = emailField.getText().toString();
                passwordField.setText("");
                emailField.setText("");
                if (AppUtils.isValidEmail(fEmail)) {
                    // try for token
                    email = fEmail;
                    password = fPassword;
                    loginAndSave(fEmail, fPassword);
                } else {
                    emailField.setError(getString(R.string.invalidEmail));
                }
            }
        } else {
            if (!(AppUtils.isNetworkAvailable(MainActivity.this))) {
                AppUtils.showNoInternetDialog(MainActivity.this);
            }
        }
    }

    /**
     * Requests a token with the URL-encoded email and the raw password. On success it marks the
     * session and AppGlobals as logged in, records the wishlist page with saveLastUrl and loads
     * the login page URL. Any failure clears credential and dismisses signInDialog.
     */
    public void loginWithCredentials(String fEmail, String fPassword) {
        password = fPassword;
        email = fEmail;
        Call<String> tokenCall = null;
        //Retrofit Code
        ApiService service = RetrofitClient.getDefaultRetrofit().create(ApiService.class);
        try {
            // URLEncoder.encode throws for a null email, and for an unknown charset as a checked
            // exception. Either way tokenCall stays null and the "Login Failed" branch runs.
            tokenCall = service.getToken(URLEncoder.encode(email, "UTF-8"), password);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logException(this, e);
        }
        if (tokenCall != null) {
            tokenCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.isSuccessful()) {
                        Toast.makeText(getApplicationContext(), "Login Successful", Toast.LENGTH_SHORT).show();
                        // A Credential is built here only for typed logins. A login started from a
                        // retrieved credential keeps the one from onActivityResult.
                        if (!AppGlobals.credentialLogin) {
                            credential = new Credential.Builder(email).setPassword(password).build();
                        }
                        // The response body is the bare token. For example, a body of "abc" is
                        // stored as "Bearer abc" for the auth Retrofit clients.
                        AppGlobals.authToken = "Bearer " + response.body();
                        session.setLoggedIn(true);
                        AppGlobals.loggedIn = true;
                        try {
                            AppGlobals.currentUrl = "https://www.shop.example/customer/account/loginPost?login[username]=" + URLEncoder.encode(email, "UTF-8") + "&login[password]=" + URLEncoder.encode(password, "UTF-8") + "&send=&app=1";
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.logException(MainActivity.this, e);
                        }
                        session.saveLastUrl("https://www.shop.example/wishlist/");
                        loadPage(AppGlobals.currentUrl);
                        updateMenuLayout();
                    } else {
                        credential = null;
                        Toast.makeText(getApplicationContext(), getString(R.string.loginFailed), Toast.LENGTH_SHORT).show();
                        if (signInDialog.isShowing()) {
                            signInDialog.dismiss();
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Toast.makeText(getApplicationContext(), "Login Failed", Toast.LENGTH_SHORT).show();
                    credential = null;
                    if (signInDialog.isShowing()) {
                        signInDialog.dismiss();
                    }
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), "Login Failed", Toast.LENGTH_SHORT).show();
            credential = null;
            if (signInDialog.isShowing()) {
                signInDialog.dismiss();
            }
        }
    }

    /**
     * Clears the in-memory login state, the stored session and the credential, and then rebuilds
     * the drawer, which now shows the login panel.
     */
    public void clearSession() {
        clearLoginState();
        session.clearSession();
        credential = null;
        updateMenuLayout();
    }

    /**
     * clearSession plus removal of WebView cookies.
     */
    public void resetSession() {
        clearSession();
        clearCookies();
    }

    /**
     * Resets only login-related fields; the stored session in SessionPrefs is untouched.
     */
    public void clearLoginState() {
        email = null;
        password = null;
        AppGlobals.authToken = "";
        AppGlobals.loggedIn = false;
        AppGlobals.credentialLogin = false;
        AppGlobals.emailFocused = false;
        AppGlobals.passwordFocused = false;
        AppGlobals.activationPending = false;
        AppGlobals.savePassword = false;
        AppGlobals.activatedLogin = false;
    }

    /**
     * Resets app-wide navigation, cart and search state, not login state. onCreate calls this
     * before clearLoginState.
     */
    public void resetAppState() {
        AppGlobals.loadCounter = 0;
        AppGlobals.cartCount = 0;
        AppGlobals.autoLogin = false;
        AppGlobals.menuItems = null;
        AppGlobals.searchHidden = true;
        AppGlobals.skipDrawerClose = false;
        AppGlobals.barcodeScanned = false;
        AppGlobals.pageLoading = false;
        AppGlobals.selectedPosition = -1;
        AppGlobals.redirectUrl = "";
        AppGlobals.pendingPhone = "";
    }

    /**
     * Same token flow as loginWithCredentials but with no dialog to dismiss, and no saveLastUrl
     * call.
     */
    public void loginSilently(String fEmail, String fPassword) {
        password = fPassword;
        email = fEmail;
        Call<String> tokenCall = null;
        ApiService service = RetrofitClient.getDefaultRetrofit().create(ApiService.class);
        try {
            tokenCall = service.getToken(URLEncoder.encode(email, "UTF-8"), password);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logException(this, e);
        }
        if (tokenCall != null) {
            tokenCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.isSuccessful()) {
                        Toast.makeText(getApplicationContext(), "Login Successful", Toast.LENGTH_SHORT).show();
                        if (!AppGlobals.credentialLogin) {
                            credential = new Credential.Builder(email).setPassword(password).build();
                        }
                        AppGlobals.authToken = "Bearer " + response.body();
                        session.setLoggedIn(true);
                        AppGlobals.loggedIn = true;
                        try {
                            AppGlobals.currentUrl = "https://www.shop.example/customer/account/loginPost?login[username]=" + URLEncoder.encode(email, "UTF-8") + "&login[password]=" + URLEncoder.encode(password, "UTF-8") + "&send=&app=1";
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.logException(MainActivity.this, e);
                        }
                        loadPage(AppGlobals.currentUrl);
                        updateMenuLayout();
                    } else {
                        credential = null;
                        Toast.makeText(getApplicationContext(), getString(R.string.loginFailed), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Toast.makeText(getApplicationContext(), "Login Failed", Toast.LENGTH_SHORT).show();
                    credential = null;
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), "Login Failed", Toast.LENGTH_SHORT).show();
            credential = null;
        }
    }

    /**
     * Token login with loginDialog shown. It neither sets AppGlobals.loggedIn nor calls
     * session.setLoggedIn; onCreate and onResume set loggedIn before calling it. Failures dismiss
     * loginDialog and also sessionDialog, which those callers show.
     */
    public void loginWithProgress(String fEmail, String fPassword) {
        if(!loginDialog.isShowing()) {
            loginDialog.show();
        }
        password = fPassword;
        email = fEmail;
        Call<String> tokenCall = null;
        ApiService service = RetrofitClient.getDefaultRetrofit().create(ApiService.class);
        try {
            tokenCall = service.getToken(URLEncoder.encode(email, "UTF-8"), password);
        } catch (Exception e) {
            // The dialog is dismissed here and again below, because tokenCall stays null after an
            // exception; dismissing a dialog that is not showing is harmless.
            loginDialog.dismiss();
            e.printStackTrace();
            AppUtils.logException(this, e);
        }
        if (tokenCall != null) {
            tokenCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.isSuccessful()) {
                        Toast.makeText(getApplicationContext(), "Login Successful", Toast.LENGTH_SHORT).show();
                        if (!AppGlobals.credentialLogin) {
                            credential = new Credential.Builder(email).setPassword(password).build();
                        }
                        AppGlobals.authToken = "Bearer " + response.body();
                        try {
                            AppGlobals.currentUrl = "https://www.shop.example/customer/account/loginPost?login[username]=" + URLEncoder.encode(email, "UTF-8") + "&login[password]=" + URLEncoder.encode(password, "UTF-8") + "&send=&app=1";
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.logException(MainActivity.this, e);
                        }
                        loadPage(AppGlobals.currentUrl);
                        updateMenuLayout();
                    } else {
                        credential = null;
                        Toast.makeText(getApplicationContext(), getString(R.string.loginFailed), Toast.LENGTH_SHORT).show();
                        loginDialog.dismiss();
                        sessionDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Toast.makeText(getApplicationContext(), "Login Failed", Toast.LENGTH_SHORT).show();
                    credential = null;
                    loginDialog.dismiss();
                    sessionDialog.dismiss();
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), "Login Failed", Toast.LENGTH_SHORT).show();
            credential = null;
            loginDialog.dismiss();
        }
    }

    /**
     * Renews AppGlobals.authToken only; no page loads. Success tells the user to try again. A
     * rejected token, a failed call, a null call, or a missing or empty email or password each
     * show an error and call logoutAccount.
     */
    public void retryLogin(String fEmail, String fPassword) {
        if(!loginDialog.isShowing()) {
            loginDialog.show();
        }
        ApiService service = RetrofitClient.getDefaultRetrofit().create(ApiService.class);
        try {
            if(fEmail != null && !fEmail.equals("") && fPassword != null && !fPassword.equals("")){
                Call<String> tokenCall = service.getToken(URLEncoder.encode(fEmail, "UTF-8"), fPassword);
                if (tokenCall != null) {
                    tokenCall.enqueue(new Callback<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            if (response.isSuccessful()) {
                                AppGlobals.authToken = "Bearer " + response.body();
                                loginDialog.dismiss();
                                Toast.makeText(getApplicationContext(), getString(R.string.tryAgain), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
                                logoutAccount();
                                loginDialog.dismiss();
                            }
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            Toast.makeText(getApplicationContext(), getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
                            logoutAccount();
                            loginDialog.dismiss();
                        }
                    });
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
                    logoutAccount();
                    loginDialog.dismiss();
                }
            }
            else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
                logoutAccount();
                loginDialog.dismiss();
            }
        } catch (Exception e) {
            loginDialog.dismiss();
            e.printStackTrace();
            AppUtils.logException(this, e);
        }
    }

    /**
     * Token login with loginDialog that can also store the credentials. When savePassword is set,
     * saveLogin stores email, password and token. Otherwise the session is only marked logged in.
     * Then the login page URL loads and the drawer switches to the logout panel.
     */
    public void loginAndSave(String fEmail, String fPassword) {
        if(!loginDialog.isShowing()) {
            loginDialog.show();
        }
        password = fPassword;
        email = fEmail;
        Call<String> tokenCall = null;
        //Retrofit Code
        ApiService service = RetrofitClient.getDefaultRetrofit().create(ApiService.class);
        try {
            tokenCall = service.getToken(URLEncoder.encode(email, "UTF-8"), password);
        } catch (Exception e) {
            loginDialog.dismiss();
            e.printStackTrace();
            AppUtils.logException(this, e);
        }
        if (tokenCall != null) {
            tokenCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.isSuccessful()) {
                        Toast.makeText(getApplicationContext(), "Login Successful", Toast.LENGTH_SHORT).show();
                        if (!AppGlobals.credentialLogin) {
                            credential = new Credential.Builder(email).setPassword(password).build();
                        }
                        AppGlobals.authToken = "Bearer " + response.body();
                        // Update preferences
                        if (AppGlobals.savePassword) {
                            session.saveLogin(email, password,AppGlobals.authToken);
                            AppGlobals.savePassword = false;
                            savePasswordCheckBox.setChecked(false);
                        } else {
                            session.setLoggedIn(true);
                        }

                        AppGlobals.loggedIn = true;
                        try {
                            AppGlobals.currentUrl = "https://www.shop.example/customer/account/loginPost?login[username]=" + URLEncoder.encode(email, "UTF-8") + "&login[password]=" + URLEncoder.encode(password, "UTF-8") + "&send=&app=1";
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.logException(MainActivity.this, e);
                        }
                        loadPage(AppGlobals.currentUrl);
                        updateMenuLayout();
                    } else {
                        credential = null;
                        Toast.makeText(getApplicationContext(), getString(R.string.loginFailed), Toast.LENGTH_SHORT).show();
                        loginDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Toast.makeText(getApplicationContext(), "Login Failed", Toast.LENGTH_SHORT).show();
                    credential = null;
                    loginDialog.dismiss();
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), "Login Failed", Toast.LENGTH_SHORT).show();
            credential = null;
            loginDialog.dismiss();
        }
    }

    // Login Fragment related
    public void noticeGuest(View v) {
        try {
            GuestNoticeFragment gNFrag = new GuestNoticeFragment();
            FragmentManager mF = getSupportFragmentManager();
            FragmentTransaction ft = mF.beginTransaction();
            ft.replace(R.id.category_cont, gNFrag, "GuestNoticeFragment");
            ft.addToBackStack("GuestNoticeFragment");
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logException(MainActivity.this, e);
        }
    }

    /**
     * Pops one entry, normally the guest notice pushed by noticeGuest. With an empty stack it does
     * nothing.
     */
    public void gobacktoLogin(View v) {
        FragmentManager mF = getSupportFragmentManager();
        if (mF.getBackStackEntryCount() >= 1) {
            mF.popBackStack();
        }
    }

    /**
     * loadCounter is reset before the checkout page loads, the same reset as onResume and
     * onNewIntent.
     */
    public void continueAsGuest(View v) {
        // checkout/ page
        AppGlobals.loadCounter = 0;

        if (AppUtils.isNetworkAvailable(this)) {
            // has connectivity
            if(!signupDialog.isShowing()) {
                signupDialog.show();
            }

            loadPage(AppGlobals.buildUrl("checkout/"));
        } else {
            AppUtils.showNoInternetDialog(this);
        }
    }

    public void createaccount(View v) {
        if (AppUtils.isNetworkAvailable(this)) {
            // has connectivity
            if(!signupDialog.isShowing()) {
                signupDialog.show();
            }
            hideKeyboard();
            loadPage(AppGlobals.buildUrl("customer/account/create/"));
        } else {
            AppUtils.showNoInternetDialog(this);
        }
    }

    /**
     * With no focused view there is no window token, and the keyboard is left as is.
     */
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void forgotPassword(View v) {
        if (AppUtils.isNetworkAvailable(this)) {
            // has connectivity
            if(!signupDialog.isShowing()) {
                signupDialog.show();
            }
            loadPage(AppGlobals.buildUrl("customer/account/forgotpassword/"));
        } else {
            AppUtils.showNoInternetDialog(this);
        }
    }

    /**
     * Shows the spinner, closes the drawer and starts the membership request; the card fragment
     * appears in loadFamilyCard's callback.
     */
    public void familyCard(View v){
        try{
            if(!familyCardDialog.isShowing()) {
                familyCardDialog.show();
            }
            loadFamilyCard();
            closeDrawer();
        } catch (Exception e){
            e.printStackTrace();
            AppUtils.logException(MainActivity.this, e);
        }
    }

    public void viewAccount(View v) {
        if(!accountDialog.isShowing()) {
            accountDialog.show();
        }

        loadPage(AppGlobals.buildUrl("customer/account"));
    }

    /**
     * Loads the logout page and clears the stored session too, via clearSession, so a saved
     * password no longer triggers automatic login.
     */
    public void btnLogout(View v) {
        if (AppUtils.isNetworkAvailable(this)) {
            // has connectivity
            if(!logoutDialog.isShowing()) {
                logoutDialog.show();
            }

            loadPage(AppGlobals.buildUrl("customer/account/logout/"));
            clearSession();
        } else {
            AppUtils.showNoInternetDialog(this);
        }
    }

    /**
     * Loads the logout page and clears only in-memory login state and the credential; SessionPrefs
     * is left unchanged, unlike btnLogout.
     */
    public void logoutAccount() {
        if (AppUtils.isNetworkAvailable(this)) {
            // has connectivity
            if(!logoutDialog.isShowing()) {
                logoutDialog.show();
            }

            loadPage(AppGlobals.buildUrl("customer/account/logout/"));
            AppGlobals.currentUrl = "";
            clearLoginState();
            credential = null;
        } else {
            AppUtils.showNoInternetDialog(this);
        }
    }

    /**
     * Resets the session and cookies even when offline; the home page loads only with a
     * connection.
     */
    public void openHomePage() {
        AppGlobals.currentUrl = "";
        resetSession();

        if (AppUtils.isNetworkAvailable(this)) {
            // has connectivity
            if(!homeDialog.isShowing()) {
                homeDialog.show();
            }
            loadPage("https://www.shop.example/");
        }
    }

    // Login Auxiliary
    public void updateMenuLayout() {
        // delete/reset views

        if (!session.isLoggedIn()) {
            // Every piece is detached before it is re-added, because addView throws for a view
            // that still has a parent. removeView on a view that is not a child does nothing, so
            // menuContainer is removed without a check.
            if (logoutMenuLayout.getParent() != null) {
                menuLayout.removeView(logoutMenuLayout);
            }
            if (loginMenuLayout.getParent() != null) {
                menuLayout.removeView(loginMenuLayout);
            }
            if (menuListView.getParent() != null) {
                menuContainer.removeView(menuListView);
            }
            menuLayout.removeView(menuContainer);
            // add login layout
            menuLayout.addView(loginMenuLayout);
            // The menu container is sized to its content and placed above the panel.
            // ALIGN_PARENT_TOP takes any non-zero anchor as true, so passing the panel id still
            // pins the container to the top.
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            param.addRule(RelativeLayout.ABOVE, R.id.menu_login_layout);
            param.addRule(RelativeLayout.ALIGN_PARENT_TOP, R.id.menu_login_layout);
            menuContainer.setLayoutParams(param);
            menuContainer.addView(menuListView);
            menuLayout.addView(menuContainer);

            // Focus goes back to whichever login field was edited last, as recorded by the text
            // watchers in initViews.
            if (AppGlobals.emailFocused) {
                emailField.requestFocus();
            } else if (AppGlobals.passwordFocused) {
                passwordField.requestFocus();
            }
        } else {
            // add logout layout
            if (logoutMenuLayout.getParent() != null) {
                menuLayout.removeView(logoutMenuLayout);
            }
            if (loginMenuLayout.getParent() != null) {
                menuLayout.removeView(loginMenuLayout);
            }
            if (menuListView.getParent() != null) {
                menuContainer.removeView(menuListView);
            }
            menuLayout.removeView(menuContainer);
            menuLayout.addView(logoutMenuLayout);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            param.addRule(RelativeLayout.ABOVE, R.id.menu_logout_layout);
            param.addRule(RelativeLayout.ALIGN_PARENT_TOP, R.id.menu_logout_layout);
            menuContainer.setLayoutParams(param);
            menuContainer.addView(menuListView);
            menuLayout.addView(menuContainer);

            if (AppGlobals.emailFocused) {
                emailField.requestFocus();
            } else if (AppGlobals.passwordFocused) {
                passwordField.requestFocus();
            }
        }
    }

    // generic load fragment method

    public void loadPage(String url) {
        // log without the query, which can carry login credentials
        int queryStart = url.indexOf('?');
        Log.d("mOnItemClickListener lo", queryStart >= 0 ? url.substring(0, queryStart) : url);
        // The URL reaches WebFragment only through AppGlobals.currentUrl, since the fragment gets
        // no arguments. That is why it is stored before any fragment work.
        AppGlobals.currentUrl = url;
        FragmentManager mF = getSupportFragmentManager();
        WebFragment mFragment = (WebFragment) mF.findFragmentByTag("MainFragmentTag");
        FragmentTransaction ft = mF.beginTransaction();
        // A newly created fragment goes into the content area without a back stack entry.
        if (mFragment == null) {
            // create new fragment
            mFragment = new WebFragment();
        } else {

            // A fragment that exists but is detached is put back with a back stack entry and
            // committed below. An attached one just reloads through refreshPage.
            if (!(mFragment.isAdded())) {
                ft.replace(R.id.category_cont, mFragment, "MainFragmentTag");
                ft.addToBackStack("MainFragmentTag");
                ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            }
            // reset fragment here
            if (mFragment.isAdded()) mFragment.refreshPage(); // a fragment off screen loads the page in onCreateView
        }
        // The transaction is committed only when the fragment was not attached, so an attached
        // fragment causes no fragment change.
        if (!(mFragment.isAdded())) {
            ft.replace(R.id.category_cont, mFragment, "MainFragmentTag");
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            ft.commit();
        }
        // skipDrawerClose works once: it keeps this load from closing the drawer and is then
        // cleared, so the next load closes it again.
        if (!AppGlobals.skipDrawerClose) {
            closeDrawer();
        } else {
            AppGlobals.skipDrawerClose = false;
        }
    }

    /**
     * A borderless, non-cancellable dialog that shows one drawable turning in the centre of the
     * screen. A back press cannot close it, so each flow must dismiss its own spinner.
     */
    public class SpinnerDialog extends Dialog{
        private ImageView spinnerImage;
        public SpinnerDialog(Context context, int drawableImageId){
            super(context, R.style.TransparentProgressDialog);
            WindowManager.LayoutParams wlmp = getWindow().getAttributes();

            wlmp.gravity = Gravity.CENTER_HORIZONTAL;
            getWindow().setAttributes(wlmp);
            setCancelable(false);
            setOnCancelListener(null);
            setTitle(null);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            spinnerImage = new ImageView(context);
            spinnerImage.setImageResource(drawableImageId);
            layout.addView(spinnerImage,layoutParams);
            addContentView(layout,layoutParams);
        }

        /**
         * Each show starts a new endless rotation about the image centre, one full turn every 3000
         * ms at constant speed.
         */
        @Override
        public void show(){
            super.show();
            RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setInterpolator(new LinearInterpolator());
            anim.setDuration(3000);
            anim.setRepeatCount(Animation.INFINITE);
            spinnerImage.setAnimation(anim);
            spinnerImage.startAnimation(anim);
        }
    }


    /**
     * Code 5 is checked on its own and code 4 or 2 in a second chain, so every code reaches at
     * most one handler. Code 2 is passed to the barcode reader when it exists.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,  int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 5) {
            // location permission
            handlePermissionResult(requestCode,permissions,grantResults);
        }

        if (requestCode == 4) {
            // call phone permission
            handlePermissionResult(requestCode,permissions,grantResults);

        } else if (requestCode == 2) {
            FragmentManager mF = getSupportFragmentManager();
            BarcodeReaderFragment bcFragment = (BarcodeReaderFragment) mF.findFragmentByTag("Barcode-reader");
            if (bcFragment != null) {
                bcFragment.onRequestPermissionsResult(requestCode,permissions,grantResults);
            }
        }
    }

    /**
     * Deletes the cache directory and its contents; errors are logged and otherwise ignored.
     */
    public static void clearAppCache(Context context) {
        try {
            deleteRecursive(context.getCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logException(context, e);
        }
    }

    /**
     * Deletes depth first: children before their directory. It stops at the first child that fails
     * and returns false, leaving the rest in place. A null argument, or a path that is neither a
     * file nor a directory, returns false.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();

            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(fileOrDirectory, children[i]));
                if (!success) {
                    return false;
                }
            }
            return fileOrDirectory.delete();
        }
        else if (fileOrDirectory != null && fileOrDirectory.isFile()) {
            return fileOrDirectory.delete();
        } else {
            return false;
        }
    }

    /**
     * credentialLogin is set before loginAndSave, so a successful login keeps this credential
     * instead of building a new one.
     */
    private void loginWithCredential(Credential credential) {
        credential.getAccountType();
        AppGlobals.credentialLogin = true;
        loginAndSave(credential.getId(),credential.getPassword());
    }

    /**
     * Downloads a JSON document in the background and acts on minAndroidVersionCode. The activity
     * is held strongly, while the context is held through a WeakReference, and a cleared context
     * stops the task quietly. Any download, parse or close failure yields no dialog.
     */
    public static class VersionCheckTask extends AsyncTask<Void, String, JSONObject> {
        private String url = "";
        Activity activity;
        private boolean errorOccurred=false;
        private WeakReference<Context> contextRef;

        public VersionCheckTask(Activity activity, Context context, String fetchURL) {
            this.activity = activity;
            contextRef = new WeakReference<Context>(context);
            url = fetchURL;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            Context context = contextRef.get();
            if (context == null) {
                return null;
            }
            BufferedReader reader = null;
            JSONObject versionJson;

            try {
                URL versionUrl = new URL(url);
                URLConnection connection;
                connection = versionUrl.openConnection();
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuffer buffer = new StringBuffer();
                String line = null;
                // Lines are joined without separators, which keeps a JSON document parseable.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                versionJson = new JSONObject(buffer.toString());

            } catch (Exception e) {
                // A failed connection, read or parse returns null, and onPostExecute then shows
                // nothing.
                return null;
            } finally {
                try {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.logException(context, e);
                    errorOccurred=true;
                    return null;
                }
            }
            return versionJson;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            final Context context = contextRef.get();
            if(context == null) {
                return;
            }
            if ((!errorOccurred) && (jsonObject != null))  {
                try {
                    // The value arrives as a string and is parsed as an int. A missing key or
                    // non-numeric text ends in the empty catch below, with no dialog.
                    int minVersion = Integer.parseInt(jsonObject.getString("minAndroidVersionCode"));
                    // -1 shows a blocking dialog whose only button finishes the activity.
                    if (minVersion == -1) {
                        // app is under construction
                        final AlertDialog adialog = new AlertDialog.Builder(context).create();
                        adialog.setMessage("Example Store App is under construction");
                        adialog.setCancelable(false);
                        adialog.setCanceledOnTouchOutside(false);
                        adialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Close App", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                activity.finish();
                            }
                        });
                        adialog.show();
                    } else {
                        // Compared with the fixed value 71: a minimum of 72 shows the blocking
                        // update dialog, while 71 or lower shows nothing.
                        if (71 < minVersion) {
                            final AlertDialog adialog = new AlertDialog.Builder(context).create();
                            adialog.setMessage("Update our app now to enjoy the latest features.");
                            adialog.setCancelable(false);
                            adialog.setCanceledOnTouchOutside(false);
                            adialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Update", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intentMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=app.rennevex.app_gain_city"));
                                    PackageManager manager = context.getPackageManager();
                                    List<ResolveInfo> infos = manager.queryIntentActivities(intentMarket, 0);
                                    // The store link is opened only if some activity resolves it.
                                    // Otherwise the press just closes the dialog and the app goes
                                    // on.
                                    boolean isIntentSafe = infos.size() > 0;
                                    if (isIntentSafe) {
                                        // only when some app can open the store link
                                        context.startActivity(intentMarket);
                                        activity.finish();
                                        // After finish, System.exit ends the process, so nothing
                                        // of this activity is left running behind the store page.
                                        System.exit(0);
                                    }
                                }
                            });
                            adialog.show();
                        }
                    }
                } catch (final JSONException | NumberFormatException error) {
                }
            }
        }
    }

    /**
     * Subscribes the device to the "Test" messaging topic off the main thread. Exceptions are
     * logged and set errorOccurred.
     */
    public static class FirebaseTestTask extends AsyncTask<Void, String, Void> {
        private WeakReference<Context> contextRef;
        private boolean errorOccurred=false;

        public FirebaseTestTask(Context context, String token) {
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Context context = contextRef.get();
            if (context == null) {
                return null;
            }

            try {
                FirebaseMessaging.getInstance().subscribeToTopic("Test");
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.logException(context, e);
                errorOccurred=true;
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void testResult) {
            Context context = contextRef.get();
            if(context == null) {
                return;
            }
            if (errorOccurred) {
                // error occured
            } else {
            }
        }
    }

    /**
     * Puts a new login fragment over the content area with a back stack entry; onBackPressed
     * removes it and reloads the last URL other than a login page.
     */
    public void showLoginFragment() {
        try {
            LoginFragment lFrag = new LoginFragment();
            FragmentManager mF = getSupportFragmentManager();
            FragmentTransaction ft = mF.beginTransaction();
            ft.replace(R.id.category_cont, lFrag, "LoginFragment");
            ft.addToBackStack("LoginFragment");
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logException(MainActivity.this, e);
        }
    }

    /**
     * Gets a token, then calls the cart endpoint with it before anything loads. Only a successful
     * cart response clears activationPending, sets activatedLogin and loads the login page URL.
     * AppGlobals.loggedIn is set false on that path. Every failure dismisses signupDialog.
     */
    public void loginAndLoadAccount(String fEmail, String fPassword) {
        password = fPassword;
        email = fEmail;
        Call<String> tokenCall = null;
        //Retrofit Code
        ApiService service = RetrofitClient.getDefaultRetrofit().create(ApiService.class);
        try {
            tokenCall = service.getToken(URLEncoder.encode(email, "UTF-8"), password);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logException(this, e);
        }
        if (tokenCall != null) {
            tokenCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.isSuccessful()) {
                        Toast.makeText(getApplicationContext(), "Login Successful", Toast.LENGTH_SHORT).show();
                        AppGlobals.authToken = "Bearer " + response.body();
                        session.setLoggedIn(true);
                        // The cart call is built with the token just stored, through the auth
                        // Retrofit client.
                        Call<Object> cartCall = RetrofitClient.getAuthRetrofit(AppGlobals.authToken).create(ApiService.class).getCart();
                        if (cartCall != null) {
                            cartCall.enqueue(new Callback<Object>() {
                                @Override
                                public void onResponse(Call<Object> call, Response<Object> response) {
                                    if (response.isSuccessful()) {
                                        AppGlobals.activationPending = false;
                                        AppGlobals.loggedIn = false;
                                        try {
                                            AppGlobals.currentUrl = "https://www.shop.example/customer/account/loginPost?login[username]=" + URLEncoder.encode(email, "UTF-8") + "&login[password]=" + URLEncoder.encode(password, "UTF-8") + "&send=&app=1";
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            AppUtils.logException(MainActivity.this, e);
                                        }
                                        AppGlobals.activatedLogin = true;
                                        loadPage(AppGlobals.currentUrl);
                                        updateMenuLayout();
                                    } else {
                                        if (signupDialog.isShowing()) {
                                            signupDialog.dismiss();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<Object> call, Throwable t) {
                                    if (signupDialog.isShowing()) {
                                        signupDialog.dismiss();
                                    }
                                }
                            });
                        } else {
                            if (signupDialog.isShowing()) {
                                signupDialog.dismiss();
                            }
                        }
                    } else {
                        credential = null;
                        if (signupDialog.isShowing()) {
                            signupDialog.dismiss();
                        }
                        Toast.makeText(getApplicationContext(), getString(R.string.loginFailed), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Toast.makeText(getApplicationContext(), "Login Failed", Toast.LENGTH_SHORT).show();
                    credential = null;
                    if (signupDialog.isShowing()) {
                        signupDialog.dismiss();
                    }
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), "Login Failed", Toast.LENGTH_SHORT).show();
            credential = null;
            if (signupDialog.isShowing()) {
                signupDialog.dismiss();
            }
        }
    }

    /**
     * On each touch down, if an EditText has focus and the touch lands outside its visible
     * rectangle on screen, the keyboard is hidden. The event is still passed on, so the touched
     * view gets its click. A null event returns false without dispatching.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
            if (event != null) {
                try {
                    // hide the keyboard when touching outside the focused text field
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        View v = getCurrentFocus();
                        if (v instanceof EditText) {
                            Rect outRect = new Rect();
                            v.getGlobalVisibleRect(outRect);
                            if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())
                                    && v.hasFocus()) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null && v.getWindowToken() != null) {
                                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                }
                            }
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    AppUtils.logException(this, exception);
                }
                return super.dispatchTouchEvent(event);
            }
            return false;
    }

    /**
     * Mirrors each click into AppGlobals.savePassword, which loginAndSave reads and resets
     * together with the box.
     */
    public void setupSavePasswordCheckBox(){
        savePasswordCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    AppGlobals.savePassword = true;
                } else {
                    AppGlobals.savePassword = false;
                }
            }
        });
    }

    /**
     * Opens the map activity and closes the drawer; no page load is involved.
     */
    public void openStoreMap(){
        Intent mapIntent = new Intent(getApplicationContext(), StoreMapActivity.class);
        startActivity(mapIntent);
        closeDrawer();
    }

    /**
     * With CALL_PHONE granted, the number is dialled at once through a tel: URI. Without it, the
     * number is kept in AppGlobals.pendingPhone and permission is requested with code 4.
     * handlePermissionResult then calls this method again with the kept number.
     */
    public void callPhone(String phone)
    {
            // calling needs the runtime CALL_PHONE permission
            if (ActivityCompat.checkSelfPermission(this,
                    android.Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {
                AppGlobals.pendingPhone = "";
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:"+phone));
                startActivity(callIntent);
            } else {
                // remember the number until the permission result arrives
                AppGlobals.pendingPhone = phone;
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE}, 4);
            }
    }

    /**
     * Code 5 granted turns on the my-location layer of AppGlobals.googleMap and tracks updates
     * into AppGlobals.currentLocation, then settles any pending directions request and returns.
     * Code 4 granted dials the kept number. Every other outcome clears pendingPhone, and a denied
     * code 4 explains why no call happens.
     */
    public void handlePermissionResult( int requestCode,  String[] permissions,  int[] grantResults){
        if(requestCode == 5 && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            try {
                // Location Enabled
                AppGlobals.googleMap.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                e.printStackTrace();
                AppUtils.logException(this, e);
            }

            AppGlobals.googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    AppGlobals.currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                }
            });
            // Directions need a location already known at this moment. The listener above fills
            // currentLocation only later, so without a stored location the request is dropped with
            // a "try again" toast.
            if (AppGlobals.directionsPending && AppGlobals.currentLocation != null) {
                AppGlobals.directionsPending = false;
                // Builds a maps directions URI from the current location to AppGlobals.destination
                // and names the maps activity explicitly in the intent.
                String uri = "http://maps.google.com/maps?f=d&hl=es&saddr="+AppGlobals.currentLocation.latitude+","+AppGlobals.currentLocation.longitude+"&daddr="+AppGlobals.destination.latitude+","+AppGlobals.destination.longitude;
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(uri));
                intent.setClassName("com.google.android.apps.maps",
                        "com.google.android.maps.MapsActivity");
                startActivity(intent);
            } else if (AppGlobals.directionsPending && AppGlobals.currentLocation == null) {
                // could not retrieve location info.
                AppGlobals.directionsPending = false;
                Toast.makeText(this,"Please try again.",Toast.LENGTH_SHORT).show();
            }
            return;
        } else if(requestCode == 5 && AppGlobals.directionsPending){
            AppGlobals.directionsPending = false;
        }
        // Dialling again after a grant goes through callPhone's granted branch, which also clears
        // pendingPhone.
        if (requestCode == 4 && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            callPhone(AppGlobals.pendingPhone);
        } else {
            AppGlobals.pendingPhone = "";
            if (requestCode == 4){
                new AlertDialog.Builder(this)
                        .setTitle("Example Store App")
                        .setMessage(R.string.no_call_permission)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }

        }
    }

    /**
     * Toggles between the normal toolbar items in group_1 and the search bar in group_2, with
     * AppGlobals.searchHidden tracking the state. Opening focuses the text field. Closing empties
     * it and hides the keyboard. Any exception, such as a missing focused view, is logged.
     */
    public void searchGCweb(View v) {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoInternetDialog(this);
        } else {
            try {
                if (AppGlobals.searchHidden) {
                    // Show Search Bar
                    optionsMenu.setGroupVisible(R.id.group_1, false);
                    AppGlobals.searchHidden = false;
                    final TextView oSearch = (TextView) optionsMenu.findItem(R.id.searchBar).getActionView().findViewById(R.id.searchTxt);
                    optionsMenu.setGroupVisible(R.id.group_2, true);

                    oSearch.requestFocus();
                } else {
                    if (!AppGlobals.searchHidden) {
                        // Hide Search Bar
                        TextView oSearch = (TextView) optionsMenu.findItem(R.id.searchBar).getActionView().findViewById(R.id.searchTxt);
                        oSearch.setText("");
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        optionsMenu.setGroupVisible(R.id.group_1, true);
                        AppGlobals.searchHidden = true;
                        optionsMenu.setGroupVisible(R.id.group_2, false);
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                AppUtils.logException(MainActivity.this, exception);
            }
        }
    }

    /**
     * Wraps the base context so the whole activity uses the default font scale, which pairs with
     * the metrics adjustment in onCreate.
     */
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(DefaultScaleContextWrapper.withDefaultFontScale(context));
    }

    /**
     * Same steps as the no-argument doSearch, for a button click. Empty text shows a toast.
     * Otherwise the text is encoded with Uri.encode, so "rice cooker" becomes "rice%20cooker" in
     * the q parameter.
     */
    public void doSearch(View v) {
        final TextView oSearch = (TextView) optionsMenu.findItem(R.id.searchBar).getActionView().findViewById(R.id.searchTxt);
        String searchString = oSearch.getText().toString();
        if ((searchString == null) || searchString.isEmpty()) {
            Toast.makeText(this, "Please add search text!", Toast.LENGTH_SHORT).show();
        } else {
            AppGlobals.searchHidden = true;
            if(!searchDialog.isShowing()) {
                searchDialog.show();
            }
            loadPage(AppGlobals.buildUrl("catalogsearch/result/?q=" + Uri.encode(searchString)));
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Called from the keyboard search action in onCreateOptionsMenu. It marks search as hidden
     * before loading, but leaves the menu groups as they are.
     */
    public void doSearch() {
        final TextView oSearch = (TextView) optionsMenu.findItem(R.id.searchBar).getActionView().findViewById(R.id.searchTxt);
        String searchString = oSearch.getText().toString();
        if ((searchString == null) || searchString.isEmpty()) {
            Toast.makeText(this, "Please add search text!", Toast.LENGTH_SHORT).show();
        } else {
            AppGlobals.searchHidden = true;
            if(!searchDialog.isShowing()) {
                searchDialog.show();
            }
            loadPage(AppGlobals.buildUrl("catalogsearch/result/?q=" + Uri.encode(searchString)));
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Asks for membership info with the current token and branches on the info text. "Member
     * Logged In" opens the card fragment. "Null customer No" shows a contact dialog, and "api not
     * available" shows a toast. Any other text, an unsuccessful response, a failure or a null call
     * dismisses the spinner and calls retryLogin with the stored email and password.
     */
    public void loadFamilyCard(){
        ApiService service = RetrofitClient.getAuthRetrofit(AppGlobals.authToken).create(ApiService.class);
        Call<MembershipInfo> checkmembership = service.getMembership();
        if(checkmembership != null){
            checkmembership.enqueue(new Callback<MembershipInfo>() {
                @Override
                public void onResponse(Call<MembershipInfo> call, Response<MembershipInfo> response) {
                    if (response.isSuccessful()) {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int widthPixels = displayMetrics.widthPixels;

                        if (response.body().getInfo().equals("Member Logged In") ) {
                            Bundle FamCardBundle = new Bundle();
                            FamCardBundle.putString("name", response.body().getCustomerName());
                            FamCardBundle.putString("membershipNo", response.body().getCustomerNo());
                            FamCardBundle.putString("loyaltyPoints", response.body().getLoyaltyPoints());
                            FamCardBundle.putString("earliestExpireDate", response.body().getEarliestExpireDate());
                            FamCardBundle.putString("expirePoints", response.body().getPointsToExpire());
                            // Widths above the pixel value that AppUtils.dpToPx gives for 600 are
                            // tagged "large", and all others "small". The raw width is passed too.
                            if (widthPixels > AppUtils.dpToPx(600.0F, MainActivity.this)){
                                FamCardBundle.putString("screensize", "large");
                            } else {
                                FamCardBundle.putString("screensize", "small");
                            }
                            FamCardBundle.putInt("displayWidth", widthPixels);
                            FamilyCardFragment fcFragment = new FamilyCardFragment();
                            fcFragment.setArguments(FamCardBundle);
                            FragmentManager mF = getSupportFragmentManager();
                            FragmentTransaction ft = mF.beginTransaction();
                            ft.replace(R.id.category_cont, fcFragment, "FamilyCardFragment");
                            ft.addToBackStack("FamilyCardFragment");
                            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                            ft.commit();
                        } else if (response.body().getInfo().equals("Null customer No")){
                            if(familyCardDialog.isShowing()) {
                                familyCardDialog.dismiss();
                            }
                            // Create the Spannable
                            SpannableString faqString = new SpannableString(getText(R.string.null_customer_No));
                            //set the click event for phoneNum
                            ClickableSpan faqSpan = new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    callPhone("+6555501234");
                                }

                                @Override
                                public void updateDrawState(TextPaint ds) {
                                    ds.setColor(getResources().getColor(R.color.colorPrimary));
                                }
                            };
                            // Both link spans are placed by searching the resource text for the
                            // same literal strings, so the string resource must contain them
                            // exactly.
                            int phoneIndex = getText(R.string.null_customer_No).toString().indexOf("+65 5550 1234");
                            faqString.setSpan(faqSpan, phoneIndex, phoneIndex + "+65 5550 1234".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            // set the click event for email
                            ClickableSpan emailSpan = new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                            "mailto","support@examplestore.example", null));
                                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Contact Us - Family Card");
                                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                                    try {
                                        startActivity(Intent.createChooser(emailIntent, "Send email..."));
                                    } catch (ActivityNotFoundException ex) {
                                        Toast.makeText(MainActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void updateDrawState(TextPaint ds) {
                                    ds.setColor(getResources().getColor(R.color.colorPrimary));
                                }
                            };
                            int emailIndex = getText(R.string.null_customer_No).toString().indexOf("support@examplestore.example");
                            faqString.setSpan(emailSpan, emailIndex, emailIndex + "support@examplestore.example".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            final AlertDialog alert = new AlertDialog.Builder(MainActivity.this).create();
                            alert.setMessage(faqString);
                            alert.setCancelable(false);
                            alert.setCanceledOnTouchOutside(false);
                            alert.setButton(AlertDialog.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alert.show();
                            Button okButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                            okButton.setTextColor(Color.WHITE);
                            // The message view exists only after show, and LinkMovementMethod is
                            // what makes the two spans respond to taps.
                            TextView textView = (TextView) alert.findViewById(android.R.id.message);
                            textView.setMovementMethod(LinkMovementMethod.getInstance());


                        } else if (response.body().getInfo().equals("api not available")){
                            if(familyCardDialog.isShowing()) {
                                familyCardDialog.dismiss();
                            }
                            Toast.makeText(MainActivity.this, "Service is not available. Please try again Later.", Toast.LENGTH_SHORT).show();
                        } else {
                            if(familyCardDialog.isShowing()) {
                                familyCardDialog.dismiss();
                            }
                            retryLogin(email, password);
                        }
                    } else {
                        if(familyCardDialog.isShowing()) {
                            familyCardDialog.dismiss();
                        }
                        retryLogin(email, password);
                    }
                }

                @Override
                public void onFailure(Call<MembershipInfo> call, Throwable t) {
                    if(familyCardDialog.isShowing()) {
                        familyCardDialog.dismiss();
                    }
                    retryLogin(email, password);
                }
            });
        } else {
            if(familyCardDialog.isShowing()) {
                familyCardDialog.dismiss();
            }
            retryLogin(email, password);
        }
    }

    /**
     * Same steps as closeFamilyCardIfShown, for a button click: when the card is visible, the
     * orientation, action bar and drawer are restored, the card is removed and the last URL other
     * than a login page loads.
     */
    public void closeFamilyCard(View v) {
        FragmentManager mF = getSupportFragmentManager();
        FamilyCardFragment FCFragment = (FamilyCardFragment) mF.findFragmentByTag("FamilyCardFragment");

        if(FCFragment != null && FCFragment.isVisible()){
            unlockPortrait();
            FragmentTransaction ft = mF.beginTransaction();
            ft.remove(FCFragment).commit();
            loadPage(session.getLastUrlExceptLogin());
        }
    }

    /**
     * Same as closeFamilyCard but with no View argument, so other code can call it; it does
     * nothing unless the card is visible.
     */
    public void closeFamilyCardIfShown() {
        FragmentManager mF = getSupportFragmentManager();
        FamilyCardFragment FCFragment = (FamilyCardFragment) mF.findFragmentByTag("FamilyCardFragment");

        if(FCFragment != null && FCFragment.isVisible()){
            unlockPortrait();
            FragmentTransaction ft = mF.beginTransaction();
            ft.remove(FCFragment).commit();
            loadPage(session.getLastUrlExceptLogin());
        }
    }

    /**
     * Despite its name, this sets the orientation to portrait. It also shows the action bar again
     * and unlocks the drawer; every path that removes the family card calls it first.
     */
    public void unlockPortrait(){
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getSupportActionBar().show();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

    }

    /**
     * Acts only while the card is visible: restores the screen state, removes the card and loads
     * the FAQ section about the membership card with familyCardDialog as the spinner.
     */
    public void goToFAQ(View v) {
        FragmentManager mF = getSupportFragmentManager();
        FamilyCardFragment FCFragment = (FamilyCardFragment) mF.findFragmentByTag("FamilyCardFragment");

        if(FCFragment != null && FCFragment.isVisible()){
            unlockPortrait();
            FragmentTransaction ft = mF.beginTransaction();
            ft.remove(FCFragment).commit();
            if(!familyCardDialog.isShowing()) {
                familyCardDialog.show();
            }
            loadPage("https://www.shop.example/customer-service/faq#familycardmembership");
        }
    }
}
