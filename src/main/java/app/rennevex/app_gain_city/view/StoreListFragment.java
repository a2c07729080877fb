package app.rennevex.app_gain_city.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.Marker;

import app.rennevex.app_gain_city.AppGlobals;
import app.rennevex.app_gain_city.R;

/**
 * Class to display the stores in a recycler view list.
 */

public class StoreListFragment extends Fragment
{
    /**
     * Static, so every instance shares these two fields; onDestroyView() sets both to null so they do not keep
     * the inflated views referenced.
     */
    private static RecyclerView recyclerView;
    private static LinearLayoutManager linearLayoutManager;
    Context context;
    View rootView;

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Resets the shared page and selection state to page 0 with nothing selected (-1), the
        // same reset StoreMapFragment applies.
        AppGlobals.pageIndex = 0;
        AppGlobals.selectedPosition = -1;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.store_locations, container, false);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        context = (StoreMapActivity) getActivity();
        recyclerView = (RecyclerView) view.findViewById(R.id.main_list);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                // Both coordinates are parsed from the same strings StoreMapFragment parsed for
                // the marker, so exact double equality matches only when the two store lists hold
                // identical coordinate text. Only stores (item type 1) switch to page 0
                // and move the map.
                for (Marker m : AppGlobals.markers)
                {
                    // position indexes AppGlobals.storeItems, the list the adapter is built from
                    // below, so both must stay the same list.
                    if (AppGlobals.storeItems.get(position).getItemType() == 1)
                    {
                        AppGlobals.storePager.setCurrentItem(0);
                        if (m.getPosition().latitude == Double.parseDouble(AppGlobals.storeItems.get(position).getLatitude()) && m.getPosition().longitude == Double.parseDouble(AppGlobals.storeItems.get(position).getLongitude()))
                        {
                            m.showInfoWindow();
                            // Centres the matched marker at zoom 15, closer than the initial zoom
                            // of 10 set by the map fragment.
                            AppGlobals.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(m.getPosition(), 15f));
                        }
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position)
            {

            }
        }));
        AppGlobals.storeListAdapter = new StoreListAdapter(context, AppGlobals.storeItems);
        linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(AppGlobals.storeListAdapter);

        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        rootView = null;
        context = null;
        recyclerView = null;
        linearLayoutManager = null;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }
}
