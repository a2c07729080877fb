/*
 * Shows a landscape membership card with name, number, points, an optional expiry notice, and a QR
 * code and CODE_128 barcode of the membership number. The first display uses values passed in the
 * fragment arguments. After that, a Timer calls fetchFamilyCard every ten minutes, which requests
 * membership info through Retrofit and redraws the card. A reply that is not logged in, or any
 * error, hands control back to MainActivity to close the card and retry login. onResume starts the
 * timer and onPause and onDestroyView cancel it. Network callbacks check rootView so they do
 * nothing once the view is gone.
 */
package app.rennevex.app_gain_city.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import app.rennevex.app_gain_city.AppGlobals;
import app.rennevex.app_gain_city.R;
import app.rennevex.app_gain_city.network.client.ApiService;
import app.rennevex.app_gain_city.network.client.RetrofitClient;
import app.rennevex.app_gain_city.network.model.MembershipInfo;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FamilyCardFragment extends Fragment {
    View rootView;
    /**
     * Host activity, set in onCreateView and cleared in onDestroyView. Code running on the timer
     * thread must read it once into a local and test for null.
     */
    Context activity;

    TextView nameView;
    TextView membershipView;
    TextView loyaltyView;
    TextView expiryView;
    /**
     * Runs the periodic refresh. Null means no refresh is scheduled, which is what lets
     * scheduleRefresh create a new one.
     */
    Timer refreshTimer;
    /**
     * Set on pause so the next scheduleRefresh fetches straight away instead of waiting ten
     * minutes.
     */
    boolean paused = false;
    /**
     * Set by the refresh button so scheduleRefresh uses a zero initial delay.
     */
    boolean forceRefresh = false;
    /**
     * Screen width from the arguments. showCardDetails derives the barcode and QR sizes from it.
     */
    int displayWidth;

    public FamilyCardFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Zero is the value LoginFragment treats as not arriving from the guest notice.
        // loginAction -1 sends the next login down the silent-login path.
        AppGlobals.currentScreen = 0;
        AppGlobals.loginAction = -1;
        // Because onPause set paused, returning to the card fetches at once.
        scheduleRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // A cancelled Timer cannot schedule again, so it must be set to null for scheduleRefresh
        // to build a new one. purge drops the cancelled task from the queue.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
    }

    @Override
    public void onStop(){
        super.onStop();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The arguments must supply screensize, displayWidth, name, membershipNo, loyaltyPoints,
        // earliestExpireDate and expirePoints. "large" picks the large layout and "small" picks
        // the medium one.
        String screensize = this.getArguments().getString("screensize");
        if(screensize.equals("large")){
            rootView = inflater.inflate(R.layout.family_card_large, container, false);
        }else if(screensize.equals("small")){
            rootView = inflater.inflate(R.layout.family_card_medium, container, false);
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        //lock screen to landscape
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The host must be MainActivity. Its drawer stays locked closed while the card is shown.
        activity = (MainActivity)this.getActivity();
        ((MainActivity) activity).drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        nameView = (TextView)rootView.findViewById(R.id.txtName);
        membershipView = (TextView)rootView.findViewById(R.id.txtMembershipNo);
        loyaltyView = (TextView)rootView.findViewById(R.id.txtloyaltyPoints);
        expiryView = (TextView)rootView.findViewById(R.id.txtExpiry);
        displayWidth = this.getArguments().getInt("displayWidth");

        Button btnRefreshFamCard = (Button)rootView.findViewById(R.id.btnRefreshFamCard);
        btnRefreshFamCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops any running timer so scheduleRefresh creates a fresh one that starts
                // immediately because forceRefresh is set.
                if(refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer.purge();
                    refreshTimer = null;
                }
                forceRefresh = true;
                scheduleRefresh();
            }
        });
        // The first display uses the argument values and makes no network call.
        showCardDetails(this.getArguments().getString("name"), this.getArguments().getString("membershipNo"), this.getArguments().getString("loyaltyPoints"), this.getArguments().getString("earliestExpireDate"), this.getArguments().getString("expirePoints"));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending network callbacks test rootView for null to learn that the card was left.
        rootView = null;
        activity = null;

        // The timer is stopped here as well, so no fetch starts after the view is gone.
        if(refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
        nameView = null;
        membershipView = null;
        loyaltyView = null;
        expiryView = null;
    }

    /**
     * Set by showCardDetails before renderQrCode runs. It is used as both the requested width and
     * height.
     */
    int qrSize;
    /**
     * Encodes the data as a qrSize-square QR matrix and returns null if the encoder rejects the
     * input with IllegalArgumentException. Dark modules become black and light modules take the
     * card background colour, so the code blends into the card.
     */
    Bitmap renderQrCode(String data)
            throws WriterException
    {

        BitMatrix bitmapMatrix = null;
        try {
            bitmapMatrix = new MultiFormatWriter().encode(data, BarcodeFormat.QR_CODE, qrSize, qrSize, null);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int bitMatrixWidth = bitmapMatrix.getWidth();

        int bitMatrixHeight = bitmapMatrix.getHeight();

        // Pixels are stored row by row at index y*width+x. With width 400, pixel (3,2) lands at
        // 803.
        int[] pixels = new int [bitMatrixWidth*bitMatrixHeight];

        for(int y=0; y<bitMatrixHeight; y++){
            int offset = y * bitMatrixWidth;
            for(int x=0; x<bitMatrixWidth; x++){
                pixels[offset+x] = bitmapMatrix.get(x,y) ? Color.BLACK: getResources().getColor(R.color.bgFamilyCard);
            }
        }

        Bitmap bmp = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, qrSize, 0, 0, qrSize, qrSize);
        return bmp;
    }

    /**
     * Encodes the URI-escaped value as a one-row CODE_128 matrix, then paints each module column
     * at the full height. The bitmap is as wide as the matrix the encoder returns.
     */
    private Bitmap renderBarcode(String value, int width, int height) throws WriterException {
        BitMatrix result = null;
        // Uri.encode escapes characters such as spaces, so "A 1" is encoded as "A%201".
        result = new MultiFormatWriter().encode(Uri.encode(value), BarcodeFormat.CODE_128, width, 1);
        int resultWidth = result.getWidth();

        //create empty bitmap to store the barcode drawn pixels
        Bitmap bmp = Bitmap.createBitmap(resultWidth, height, Bitmap.Config.ARGB_8888);

        // Because the matrix has a single row, reading row 0 for each column decides that column's
        // colour for every pixel of the height.
        for (int x = 0; x <resultWidth; x++) {
            // fill one full-height column per module
            int[] pixels = new int [height];
            Arrays.fill(pixels, result.get(x, 0) ? Color.BLACK: getResources().getColor(R.color.bgFamilyCard));

            bmp.setPixels(pixels, 0, 1, x, 0, 1, height);
        }
        return bmp;
    }

    /**
     * Its run does nothing itself. scheduleRefresh supplies the real work through an anonymous
     * subclass.
     */
    static class RefreshTask extends TimerTask {

        @Override
        public void run() {

        }
    }

    /**
     * Creates a timer only when none exists. Its first fetch comes after 10 minutes, or at once
     * after a pause or a button press, and later fetches follow every 10 minutes. TimeUnit
     * converts 10 minutes into 600000 ms.
     */
    public void scheduleRefresh() {
        int initialDelay = 10;
        if(this.paused || forceRefresh) {
            initialDelay = 0;
        }
        this.paused = false;

        if(refreshTimer == null) {
            refreshTimer = new Timer();
            RefreshTask timerTask = new RefreshTask() {
                @Override
                public void run() {
                    // This runs on the Timer's own thread, not the main thread.
                    fetchFamilyCard();
                }
            };
            refreshTimer.schedule(timerTask, TimeUnit.MINUTES.toMillis(initialDelay), TimeUnit.MINUTES.toMillis(10));
        }
    }

    /**
     * Shows the loading dialog, then requests membership info with the stored auth token. A
     * logged-in reply redraws the card. A reply that is not logged in, a failed HTTP status, a
     * network failure or a null call each show an error toast, close the dialog and the card, and
     * retry login with MainActivity's stored email and password.
     */
    public void fetchFamilyCard() {
        // the host at the start: onDestroyView clears the field while a request or timer task is on its way
        final Context activity = this.activity;
        // The view was destroyed, so there is nothing to show.
        if (activity == null) {
            return;
        }
        //Make Request to API to get Family card details
        ((MainActivity) activity).runOnUiThread(new Runnable() {
            public void run() {
                if(!((MainActivity) activity).familyCardDialog.isShowing()) {
                    ((MainActivity) activity).familyCardDialog.show();
                }
            }
        });
        ApiService apiService = RetrofitClient.getAuthRetrofit(AppGlobals.authToken).create(ApiService.class);
        // prepare the Call
        Call<MembershipInfo> call = apiService.getMembership();
        if(call != null) {
            call.enqueue(new Callback<MembershipInfo>() {
                @Override
                public void onResponse(Call<MembershipInfo> call, Response<MembershipInfo> response) {
                    if (rootView == null) { // the card was left while the request was on its way
                        ((MainActivity) activity).familyCardDialog.dismiss();
                        return;
                    }
                    // A successful HTTP status alone is not enough: the body's info text must
                    // equal "Member Logged In" exactly. Any other text takes the same error path
                    // as a failed request.
                    if(response.isSuccessful()) {
                        final boolean memberLoggedIn = response.body().getInfo().equals("Member Logged In");
                        final String customerName = response.body().getCustomerName();
                        final String customerNo = response.body().getCustomerNo();
                        final String earliestExpireDate = response.body().getEarliestExpireDate();
                        final String pointsToExpire = response.body().getPointsToExpire();
                        final String loyaltyPoints = response.body().getLoyaltyPoints();
                        ((MainActivity) activity).runOnUiThread(new Runnable() {
                            public void run() {
                                if(memberLoggedIn) {
                                    showCardDetails(customerName, customerNo, loyaltyPoints, earliestExpireDate, pointsToExpire);
                                } else {
                                    Toast.makeText(activity, getResources().getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
                                    if(((MainActivity) activity).familyCardDialog.isShowing()) {
                                        ((MainActivity) activity).familyCardDialog.dismiss();
                                    }
                                    ((MainActivity) activity).closeFamilyCardIfShown();
                                    ((MainActivity) activity).retryLogin(((MainActivity) activity).email, ((MainActivity) activity).password);
                                }

                            }
                        });

                    } else {
                        ((MainActivity) activity).runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, getResources().getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
                                if(((MainActivity) activity).familyCardDialog.isShowing()) {
                                    ((MainActivity) activity).familyCardDialog.dismiss();
                                }
                                ((MainActivity) activity).closeFamilyCardIfShown();
                                ((MainActivity) activity).retryLogin(((MainActivity) activity).email, ((MainActivity) activity).password);
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call<MembershipInfo> call, Throwable t) {
                    if (rootView == null) { // the card was left while the request was on its way
                        ((MainActivity) activity).familyCardDialog.dismiss();
                        return;
                    }
                    ((MainActivity) activity).runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, getResources().getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
                            if(((MainActivity) activity).familyCardDialog.isShowing()) {
                                ((MainActivity) activity).familyCardDialog.dismiss();
                            }
                            ((MainActivity) activity).closeFamilyCardIfShown();
                            ((MainActivity) activity).retryLogin(((MainActivity) activity).email, ((MainActivity) activity).password);
                        }
                    });
                }
            });
        } else {
            Toast.makeText(activity, getResources().getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
            if(((MainActivity) activity).familyCardDialog.isShowing()) {
                ((MainActivity) activity).familyCardDialog.dismiss();
            }
            ((MainActivity) activity).closeFamilyCardIfShown();
            ((MainActivity) activity).retryLogin(((MainActivity) activity).email, ((MainActivity) activity).password);

        }
    }

    /**
     * Requires the views found in onCreateView. Fills the text fields, shows or hides the expiry
     * row, draws both codes and dismisses the loading dialog.
     */
    public void showCardDetails(String name, String membershipNumber, String loyaltyPoints, String earliestExpiryDate, String pointsToExpire) {
        nameView.setText(name);
        membershipView.setText(membershipNumber);
        loyaltyView.setText(loyaltyPoints);

        LinearLayout expiryll = (LinearLayout)rootView.findViewById(R.id.Expiryll);
        // The comparison is with the string "0". Any other value, for example "25" with a date,
        // shows "25 points will expire on" followed by that date.
        if(!pointsToExpire.equals("0")) {
            String expiryMessage = pointsToExpire + " points will expire on " + earliestExpiryDate;
            expiryll.setVisibility(View.VISIBLE);
            expiryView.setText(expiryMessage);
        } else if(pointsToExpire.equals("0")) {
            expiryll.setVisibility(View.GONE);
        }
        // With displayWidth 1000, the barcode is 400 by 71 pixels (integer division 1000/14) and
        // the QR code is 400 square.
        int barcodeWidth = (int)Math.round(displayWidth/2.5);
        int barcodeHeight = (displayWidth/14);
         qrSize = (int)(Math.round(displayWidth/2.5));
        ImageView qrImage = (ImageView)rootView.findViewById(R.id.generatedQR);
        ImageView barcodeImage = (ImageView) rootView.findViewById(R.id.generatedBarcode);

        //draw & display the barcode and qr image
        try{
            // If either code fails to encode, its image view keeps whatever it showed before.
            Bitmap bitmap = renderQrCode(membershipNumber);
            if(bitmap != null){
                qrImage.setImageBitmap(bitmap);
            }

        }catch (WriterException e){ }

        try{
            Bitmap bitmap = renderBarcode(membershipNumber, barcodeWidth, barcodeHeight);
            if(bitmap != null){
                barcodeImage.setImageBitmap(bitmap);
            }

        }catch (WriterException e){}

        // This dismisses the dialog that fetchFamilyCard showed. It is also safe to reach on the
        // first display, because it checks isShowing first.
        if(((MainActivity) activity).familyCardDialog.isShowing()) {
            ((MainActivity) activity).familyCardDialog.dismiss();
        }
    }
}
