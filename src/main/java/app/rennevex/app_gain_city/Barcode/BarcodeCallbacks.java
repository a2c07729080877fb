/*
 * Holds the single callback through which a scanning screen reports its result, readable or empty,
 * to its activity.
 */
package app.rennevex.app_gain_city.Barcode;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Callbacks of the barcode reader to the activity that hosts it.
 */
public class BarcodeCallbacks {

    public interface ResultListener {
        // rawValue is empty when nothing could be read (no camera permission, no camera)
        void onBarcodeScanned(Barcode barcode);
    }
}
