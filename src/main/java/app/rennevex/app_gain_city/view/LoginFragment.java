/*
 * Portrait login screen. On creation it shows any pending password-reset notice once, reveals the
 * guest layout when arriving from a non-zero screen, dismisses every MainActivity dialog and
 * clears an active session. The sign-in button checks the network, non-blank fields and email
 * format. It then stores the credentials on MainActivity and picks one of three login calls
 * according to AppGlobals.loginAction, resetting that value to -1.
 */
package app.rennevex.app_gain_city.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.rennevex.app_gain_city.AppGlobals;
import app.rennevex.app_gain_city.AppUtils;
import app.rennevex.app_gain_city.R;

public class LoginFragment extends Fragment {
    View rootView;
    /**
     * Host activity, set in onCreateView and cleared in onDestroyView. It is cast to MainActivity
     * at each use.
     */
    Context activity;

    /**
     * These hold the text typed at the last sign-in click.
     */
    String email;
    String password;

    public LoginFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_login, container, false);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();


        activity = (MainActivity)this.getActivity();

        // The reset notice is shown once and then cleared, so coming back to the screen does not
        // repeat it. When nothing is pending, the bordered message box is hidden.
        if(!AppGlobals.pendingResetEmail.equals("")) {
            String resetMessage = "If there is an account associated with " + AppGlobals.pendingResetEmail
                    + " you will receive an email with a link to reset your password.";
            ((TextView)rootView.findViewById(R.id.txtmessage)).setText(Html.fromHtml(resetMessage));
            AppGlobals.pendingResetEmail = "";
        } else {
            ((RelativeLayout)rootView.findViewById(R.id.green_border)).setVisibility(View.GONE);
        }

        // Arriving from a non-zero screen shows the guest layout and resets the marker, so only
        // the first visit after it shows that layout.
        if(AppGlobals.currentScreen != 0) {
            AppGlobals.currentScreen = 0;
            ((LinearLayout)rootView.findViewById(R.id.guestLayout)).setVisibility(View.VISIBLE);
        }

        // Every MainActivity dialog is closed so none from the previous screen stays over the
        // login form. signupDialog is the only one checked for null first.
        if(((MainActivity)activity).defaultDialog.isShowing()){
            ((MainActivity)activity).defaultDialog.dismiss();
        }

        if(((MainActivity)activity).startupDialog.isShowing()){
            ((MainActivity)activity).startupDialog.dismiss();
        }

        if(((MainActivity)activity).accountDialog.isShowing()){
            ((MainActivity)activity).accountDialog.dismiss();
        }

        if(((MainActivity)activity).supportDialog.isShowing()){
            ((MainActivity)activity).supportDialog.dismiss();
        }

        if(((MainActivity)activity).familyCardDialog.isShowing()){
            ((MainActivity)activity).familyCardDialog.dismiss();
        }

        if(((MainActivity)activity).sessionDialog.isShowing()){
            ((MainActivity)activity).sessionDialog.dismiss();
        }

        if(((MainActivity)activity).searchDialog.isShowing()){
            ((MainActivity)activity).searchDialog.dismiss();
        }

        // Closing the logout dialog also clears cookies. That happens only when the dialog was
        // still showing.
        if(((MainActivity)activity).logoutDialog.isShowing()){
            ((MainActivity)activity).logoutDialog.dismiss();
            ((MainActivity)activity).clearCookies();
        }

        if(((MainActivity)activity).notificationDialog.isShowing()){
            ((MainActivity)activity).notificationDialog.dismiss();
        }

        if(((MainActivity)activity).signupDialog != null && ((MainActivity)activity).signupDialog.isShowing()){
            ((MainActivity)activity).signupDialog.dismiss();
        }

        if(((MainActivity)activity).orderDialog.isShowing()){
            ((MainActivity)activity).orderDialog.dismiss();
        }

        if(((MainActivity)activity).loginDialog.isShowing()){
            ((MainActivity)activity).loginDialog.dismiss();
        }

        if(((MainActivity)activity).cartDialog.isShowing()){
            ((MainActivity)activity).cartDialog.dismiss();
        }

        //Clears current session if the user lands at the login screen
        if(((MainActivity)activity).session.isLoggedIn()) {
            ((MainActivity)activity).clearSession();
        }
        // The button's listener reads this fragment's rootView and activity fields at click time.
        Button btnLogin = (Button)rootView.findViewById(R.id.email_sign_in_button);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editTextUsername;
                EditText editTextPassword;

                Log.d("email_sign_in_button","onclick");
                //check internet connectivity
                if(AppUtils.isNetworkAvailable(activity)) {
                    editTextUsername = (EditText)rootView.findViewById(R.id.email);
                    editTextPassword = (EditText)rootView.findViewById(R.id.password);

                    // trim is used only for the emptiness check below. The untrimmed text is what
                    // gets stored and passed to MainActivity.
                    email = editTextUsername.getText().toString();
                    password = editTextPassword.getText().toString();

                    if(email.trim().length() != 0 && password.trim().length() != 0) {

                        if(AppUtils.isValidEmail(email)) {

                            try {
                                // loginAction 0 shows the signup dialog and calls
                                // loginAndLoadAccount. 1 shows a non-cancelable sign-in dialog and
                                // calls loginWithCredentials. Any other value, such as the -1 set
                                // by the family card, calls loginSilently. Each branch resets the
                                // action to -1, so the next click logs in silently unless
                                // something sets it again.
                                if(AppGlobals.loginAction == 0) {
                                    if(!((MainActivity)activity).signupDialog.isShowing()) {
                                        ((MainActivity)activity).signupDialog.show();
                                    }
                                    AppGlobals.loginAction = -1;
                                    ((MainActivity)activity).email = email;
                                    ((MainActivity)activity).password = password;
                                    ((MainActivity)activity).loginAndLoadAccount(email, password);
                                } else if(AppGlobals.loginAction == 1) {
                                    if(!((MainActivity)activity).signInDialog.isShowing()) {
                                        ((MainActivity)activity).signInDialog.setCancelable(false);
                                        ((MainActivity)activity).signInDialog.show();
                                    }
                                    AppGlobals.loginAction = -1;
                                    ((MainActivity)activity).email = email;
                                    ((MainActivity)activity).password = password;
                                    ((MainActivity)activity).loginWithCredentials(email, password);

                                } else {
                                    AppGlobals.loginAction = -1;
                                    ((MainActivity)activity).email = email;
                                    ((MainActivity)activity).password = password;
                                    ((MainActivity)activity).loginSilently(email, password);
                                }

                            } catch (Exception error) {
                                // Errors from the login calls are printed and logged, but the user
                                // sees nothing.
                                error.printStackTrace();
                                AppUtils.logException(activity, error);
                            }
                        } else {
                            editTextUsername.setError(getString(R.string.invalidEmail));
                        }
                    } else {
                        // Both fields are checked separately, so both can show an error at once.
                        if(email.trim().length() == 0) {
                            editTextUsername.setError(getString(R.string.emptyEmail));
                        }
                        if(password.trim().length() == 0) {
                            editTextPassword.setError(getString(R.string.emptyPassword));
                        }
                    }
                } else {
                    // With no network, the fields are not read and only the dialog appears.
                    AppUtils.showNoInternetDialog(activity);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        rootView = null;
        activity = null;

    }
}
