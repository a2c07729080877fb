/*
 * Small static helpers that the screens call directly; none of them keeps state.
 */
package app.rennevex.app_gain_city;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Patterns;

/**
 * Helpers shared by the screens: error logging, connectivity, the no-internet dialog.
 */
public class AppUtils {

    public static void logException(Context context, Throwable error) {
        // A null context is logged as coming from "app" rather than throwing.
        Log.e("AppUtils", "Exception in " + (context == null ? "app" : context.getClass().getSimpleName()), error);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline; the
        // tests null the active network to force the no-internet dialog.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static void showNoInternetDialog(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.noInternetDialog)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static boolean isValidEmail(CharSequence email) {
        // Null is rejected before matching, and the pattern must match the whole text, so
        // surrounding spaces fail.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void exitApp(Activity activity) {
        activity.finish();
    }

    public static float dpToPx(float dp, Context context) {
        // Scales by screen density: 16 dp on an xhdpi screen (density 2.0) gives 32 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
