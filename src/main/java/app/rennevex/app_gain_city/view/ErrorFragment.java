package app.rennevex.app_gain_city.view;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.rennevex.app_gain_city.AppGlobals;
import app.rennevex.app_gain_city.R;

/**
 * Shows the message passed in the "error" argument, with an image only for the no-internet case.
 */
public class ErrorFragment extends Fragment {

    View rootView;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        d(true);
    }

    @Override
    public void x() {
        super.x();
        AppGlobals.activeScreen = 0;
        AppGlobals.selectedPosition = -1;
    }

    @Override
    public void z() {
        super.z();
        // Dropped so the fragment does not hold a destroyed view.
        rootView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.error_layout, container, false);
        // The error screen is always shown in portrait.
        m().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((AppCompatActivity)m()).getSupportActionBar().b();
        return rootView;
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        Bundle bundle = i();
        // rootView must already be inflated by onCreateView. A missing "error" key shows an empty
        // message.
        if (bundle != null ) {
            String msg = bundle.getString("error", "");
            ImageView img = (ImageView)rootView.findViewById(R.id.no_iternet_img);
            // The image appears only when the message matches the no_internet string exactly.
            if (msg.equals(n().getString(R.string.no_internet))) {
                img.setVisibility(View.VISIBLE);
            } else {
                img.setVisibility(View.INVISIBLE);
            }
            TextView txt = (TextView)rootView.findViewById(R.id.errText);
            txt.setText(msg);
        }
    }
}
