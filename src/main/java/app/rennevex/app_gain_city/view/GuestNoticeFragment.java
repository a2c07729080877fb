/*
 * Shows a static guest notice in portrait with the action bar visible. It records the guest screen
 * in AppGlobals.currentScreen, and only the inflated view is kept.
 */
package app.rennevex.app_gain_city.view;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.rennevex.app_gain_city.AppGlobals;
import app.rennevex.app_gain_city.R;

public class GuestNoticeFragment extends Fragment {
    View rootView;

    public GuestNoticeFragment() {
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
        rootView = inflater.inflate(R.layout.guest_notice, container, false);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        // A later LoginFragment shows its guest layout when currentScreen is not 0, and then
        // resets it.
        AppGlobals.currentScreen = AppGlobals.guestScreen;
        return rootView;
    }


    @Override
    public void onDestroyView(){
        super.onDestroyView();
        rootView = null;

    }


}
