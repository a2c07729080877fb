package app.rennevex.app_gain_city.view;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.rennevex.app_gain_city.AppGlobals;
import app.rennevex.app_gain_city.R;

/**
 * Guest-only notice screen, locked to portrait.
 */
public class GuestNoticeFragment extends android.support.v4.app.g {
    View rootView;

    public GuestNoticeFragment() {
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        d(true);
    }

    @Override
    public void x() {
        super.x();

    }



    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.guest_notice, container, false);
        m().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((android.support.v7.app.e) m()).h().b();

        // LoginFragment reads this value: any value other than 0 makes it show the guest layout.
        AppGlobals.currentScreen = AppGlobals.guestScreen;
        return rootView;
    }


    @Override
    public void z(){
        super.z();
        rootView = null;

    }


}
