/*
 * Shows an error screen whose message comes from the fragment's "error" argument. When that
 * message equals the app's no-internet string, an extra image is also shown. While visible, it
 * locks the activity to portrait, shows the action bar and resets the shared screen-selection
 * globals.
 */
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

public class ErrorFragment extends Fragment {

    View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets shared screen state: active screen 0 and no selected position (-1).
        AppGlobals.activeScreen = 0;
        AppGlobals.selectedPosition = -1;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the inflated view so it is not held past the view's lifetime; it is set again in
        // the next onCreateView.
        rootView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.error_layout, container, false);
        // Changes the host activity itself, so portrait stays requested after this fragment
        // leaves.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments the layout keeps its default text and image visibility; a missing
        // "error" key gives an empty message.
        if (bundle != null ) {
            String msg = bundle.getString("error", "");
            ImageView img = (ImageView)rootView.findViewById(R.id.no_iternet_img);
            // Exact string match only, so any other message hides the image but keeps its space
            // (INVISIBLE, not GONE).
            if (msg.equals(getResources().getString(R.string.no_internet))) {
                img.setVisibility(View.VISIBLE);
            } else {
                img.setVisibility(View.INVISIBLE);
            }
            TextView txt = (TextView)rootView.findViewById(R.id.errText);
            txt.setText(msg);
        }
    }
}
