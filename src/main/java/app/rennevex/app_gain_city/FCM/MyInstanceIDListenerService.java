package app.rennevex.app_gain_city.FCM;

import app.rennevex.app_gain_city.AppUtils;
import app.rennevex.app_gain_city.view.MainActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;

/**
 * This is the FirebaseInstance ID listener service for generate and provides
 the current FCM token.
 */

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    /**
     * Method for retrieve current FCM token
     * For implementation we should make a background request.
     * It always returns token value, otherwire raises exception.
     * So exception should handle. IOException and common Exception
     */
    @Override
    public void onTokenRefresh() {
        String refreshedToken = null;
        try {
            // If this throws, refreshedToken stays null and nothing is sent until the next refresh
            // callback.
            refreshedToken = FirebaseInstanceId.getInstance().getToken("<FCM_SENDER_ID>", "FCM");
        } catch (IOException e) {
            e.printStackTrace();
            AppUtils.logException(getApplicationContext(), e);
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.logException(getApplicationContext(), ex);
        }
        // Called even after a failure; the null check in sendTokenToServer is what skips the send.
        sendTokenToServer(refreshedToken);
    }

    // sends the token in the background if a token was received
    private void sendTokenToServer(String refreshedToken) {
        if (refreshedToken == null) {
            return;
        }
        new MainActivity.FirebaseTestTask(this, refreshedToken).execute();
    }
}
