package app.rennevex.app_gain_city.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.rennevex.app_gain_city.AppGlobals;
import app.rennevex.app_gain_city.R;

/**
 * Class to display the stores in a recycler view list.
 */

public class StoreListFragment extends android.support.v4.app.g
{
    /**
     * Static, so every instance shares these two fields; z() sets both to null so they do not keep
     * the inflated views referenced.
     */
    private static RecyclerView recyclerView;
    private static LinearLayoutManager linearLayoutManager;
    Context context;
    View rootView;

    @Override
    public void a(Bundle bundle)
    {
        super.a(bundle);
        d(true);
    }

    @Override
    public void x()
    {
        super.x();
        // Resets the shared page and selection state to page 0 with nothing selected (-1), the
        // same reset StoreMapFragment applies.
        AppGlobals.pageIndex = 0;
        AppGlobals.selectedPosition = -1;
    }

    @Override
    public void a(View view, Bundle savedInstanceState)
    {

    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.store_locations, container, false);
        m().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((android.support.v7.app.e) m()).h().b();
        context = (StoreMapActivity) m();
        recyclerView = (RecyclerView) view.findViewById(R.id.main_list);
        recyclerView.a(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                // Both coordinates are parsed from the same strings StoreMapFragment parsed for
                // the marker, so exact double equality matches only when the two store lists hold
                // identical coordinate text. Only stores whose location flag is 1 switch to page 0
                // and move the map.
                for (com.google.android.gms.maps.model.c m : AppGlobals.markers)
                {
                    // position indexes AppGlobals.storeList, the list the adapter is built from
                    // below, so both must stay the same list.
                    if (AppGlobals.storeList.get(position).getLocationFlag() == 1)
                    {
                        AppGlobals.viewPager.setCurrentItem(0);
                        if (m.a().a == Double.parseDouble(AppGlobals.storeList.get(position).getLatitude()) && m.a().b == Double.parseDouble(AppGlobals.storeList.get(position).getLongitude()))
                        {
                            m.c();
                            // Centres the matched marker at zoom 15, closer than the initial zoom
                            // of 10 set by the map fragment.
                            AppGlobals.googleMap.a(com.google.android.gms.maps.b.a(m.a(), 15f));
                        }
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position)
            {

            }
        }));
        AppGlobals.storeListAdapter = new StoreListAdapter(context, AppGlobals.storeList);
        linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.b(1); // vertical orientation
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(AppGlobals.storeListAdapter);

        return view;
    }

    @Override
    public void a(Context context)
    {
        super.a(context);

    }

    @Override
    public void z()
    {
        super.z();
        rootView = null;
        context = null;
        recyclerView = null;
        linearLayoutManager = null;
    }

    @Override
    public void d()
    {
        super.d();
    }
}
