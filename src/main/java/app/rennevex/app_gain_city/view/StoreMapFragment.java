package app.rennevex.app_gain_city.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import app.rennevex.app_gain_city.AppGlobals;
import app.rennevex.app_gain_city.R;

/**
 * Class to display the stores on a map
 */

public class StoreMapFragment extends android.support.v4.app.g implements com.google.android.gms.maps.c.a_2, com.google.android.gms.maps.e
{
    Context context;

    View rootView;
    RelativeLayout detailLayout;
    TextView nameView;
    TextView addressView;
    TextView phoneView;
    TextView hoursView;
    LinearLayout routeLayout;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.store_map, container, false);
        m().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((android.support.v7.app.e) m()).h().b();
        // Replaced with an empty list on every view creation; it fills only when the map callback
        // adds markers, so list clicks before then match nothing.
        AppGlobals.markers = new ArrayList<>();

        context = (StoreMapActivity) m();
        SupportMapFragment mapFragment = (SupportMapFragment) p().a(R.id.map);
        mapFragment.a((com.google.android.gms.maps.e) this);


        nameView = (TextView) view.findViewById(R.id.name);
        addressView = (TextView) view.findViewById(R.id.address);
        phoneView = (TextView) view.findViewById(R.id.telno);
        hoursView = (TextView) view.findViewById(R.id.hours);
        detailLayout = (RelativeLayout) view.findViewById(R.id.mapDetail);
        routeLayout = (LinearLayout) view.findViewById(R.id.llroute);

        routeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // currentLocation stays null until the location listener fires, which requires
                // both location permissions.
                if (AppGlobals.currentLocation != null)
                {
                    // Start is the device location; end is the destination taken from the last
                    // marker whose details were shown.
                    String url = "http://maps.google.com/maps?f=d&hl=es&saddr=" + AppGlobals.currentLocation.a + "," + AppGlobals.currentLocation.b + "&daddr=" + AppGlobals.destination.a + "," + AppGlobals.destination.b;
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    StoreMapFragment.this.a(intent);
                }
                else
                {
                    // Remembers that a route was asked for while the permission request is
                    // pending; request code 5 is the same one used when the map loads.
                    AppGlobals.routeRequested = true;
                    String[] perms = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
                    android.support.v4.app.a_2.a((StoreMapActivity) context, perms, 5);
                }
            }

        });
        TextView contactTextView = (TextView) view.findViewById(R.id.txtcall);
        contactTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((StoreMapActivity) context).callPhone(AppGlobals.phoneNumber);
            }
        });

        return view;
    }

    @Override
    public void a(Context context)
    {
        super.a(context);
    }

    @Override
    public void x()
    {
        super.x();

        AppGlobals.pageIndex = 0;
        AppGlobals.selectedPosition = -1;
    }

    @Override
    public void a(com.google.android.gms.maps.c googleMap)
    {
        if (googleMap != null)
        {
            int fineLoc;
            int coarseLoc;

            AppGlobals.googleMap = googleMap;
            googleMap.a(this);

            if (AppGlobals.mapStoreList.size() != 0)
            {
                googleMap.a(com.google.android.gms.maps.b.a(new LatLng(Double.parseDouble(AppGlobals.mapStoreList.get(9).getLatitude()), Double.parseDouble(AppGlobals.mapStoreList.get(9).getLongitude())), 10f));

                fineLoc = android.support.v4.app.a_2.a((StoreMapActivity) context, Manifest.permission.ACCESS_FINE_LOCATION);
                coarseLoc = android.support.v4.app.a_2.a((StoreMapActivity) context, Manifest.permission.ACCESS_COARSE_LOCATION);

                // Both fine and coarse permissions must be granted; if either is missing, both are
                // requested again.
                if (fineLoc == PackageManager.PERMISSION_GRANTED && coarseLoc == PackageManager.PERMISSION_GRANTED)
                {
                    googleMap.a(true);
                    googleMap.a(new com.google.android.gms.maps.c.b()
                    {
                        @Override
                        public void a(Location location)
                        {
                            AppGlobals.currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                        }
                    });
                }
                else
                {
                    String[] perms = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
                    android.support.v4.app.a_2.a((StoreMapActivity) context, perms, 5);
                }

                for (StoreItem s : AppGlobals.mapStoreList)
                {
                    com.google.android.gms.maps.model.c m;

                    // Marker text is six "::"-separated fields: name, address, phone, "open -
                    // close", latitude, longitude. For example "A::B::123::9 - 5::1.3::103.8". b()
                    // reads them by index 0 to 5, so no field may contain "::" and the order must
                    // not change.
                    m = googleMap.a(new com.google.android.gms.maps.model.d()
                            .a(new LatLng(Double.parseDouble(s.getLatitude()), Double.parseDouble(s.getLongitude())))
                            .a(s.getName() + "::" + s.getAddress() + "::" + s.getPhone() + "::" + s.getOpenTime() + " - " + s.getCloseTime() + "::" + s.getLatitude() + "::" + s.getLongitude()));

                    // Markers keep the order of mapStoreList; the list fragment matches them by
                    // coordinates, not by index.
                    AppGlobals.markers.add(m);
                }
            }
        }
    }

    @Override
    public View a(com.google.android.gms.maps.model.c marker)
    {
        return null;
    }

    @Override
    public View b(com.google.android.gms.maps.model.c marker)
    {
        // Shows the detail panel and refills it from the marker's encoded text each time this is
        // called.
        detailLayout.setVisibility(View.VISIBLE);

        String[] infoString = marker.b().split("::");
        View v = v().inflate(R.layout.marker_popup, null);
        TextView name = (TextView) v.findViewById(R.id.name);
        name.setText(infoString[0]);
        nameView.setText(infoString[0]);
        addressView.setText(infoString[1]);
        phoneView.setText("Tel:" + infoString[2]);
        // Saved for the call button, which passes the raw number without the "Tel:" prefix.
        AppGlobals.phoneNumber = infoString[2];
        hoursView.setText(infoString[3]);

        // Route requests use this destination, so directions always target the most recently shown
        // marker.
        AppGlobals.destination = new LatLng(Double.parseDouble(infoString[4]), Double.parseDouble(infoString[5]));

        return v;
    }

    @Override
    public void d()
    {
        super.d();

    }

    @Override
    public void z()
    {
        super.z();
        // Drops view references so they are not held after z().
        rootView = null;
        context = null;
        detailLayout = null;
        nameView = null;
        addressView = null;
        phoneView = null;
        hoursView = null;
        routeLayout = null;
    }
}
