/*
 * Forces text to render at the default font size. When the system font scale is not 1.0, the
 * factory method builds a context whose configuration has a font scale of 1.0 and a scaled density
 * equal to the screen density, so sp units size like dp units. The factory then wraps either that
 * context or the original in this ContextWrapper.
 */
package app.rennevex.app_gain_city.view;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import app.rennevex.app_gain_city.AppUtils;

public class DefaultScaleContextWrapper extends ContextWrapper {
    public DefaultScaleContextWrapper(Context base) {
        super(base);
    }
    /**
     * Wraps the given context unchanged if its font scale is already 1.0. Otherwise it wraps a
     * configuration context built from the application context. On any exception the error is
     * printed and logged, and the context as it stood is still wrapped.
     */
    public static DefaultScaleContextWrapper withDefaultFontScale(Context context) {
        try {
            if (context.getResources().getConfiguration().fontScale != 1.0f) {
                Configuration config = context.getResources().getConfiguration();
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(dm);
                // scaledDensity is normally density times font scale, so density 2.0 at font scale
                // 1.3 gives 2.6; setting it to 2.0 removes the user's scaling.
                dm.scaledDensity = dm.density;
                config.densityDpi = dm.densityDpi;
                config.fontScale = 1.0f;
                // The result comes from the application context, so inflating with it no longer
                // carries the caller's own configuration overrides.
                context = context.getApplicationContext().createConfigurationContext(config);
                context.createConfigurationContext(config);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.logException(context.getApplicationContext(), ex);
        }
        return new DefaultScaleContextWrapper(context);
    }
}
