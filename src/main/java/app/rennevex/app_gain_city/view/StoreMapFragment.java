/*
 * Shows the stores on a Google map, keeps the markers and the selected store's details in
 * AppGlobals, and opens directions or a phone call from the detail panel. onCreateView inflates
 * the layout and asks for the map asynchronously, so onMapReady runs later. It stores the map,
 * centres it on the first store, enables location tracking when allowed, and adds one marker per
 * store, with the store's details encoded in the title. When an info window opens, getInfoContents
 * decodes that title into the panel and sets AppGlobals.phoneNumber and AppGlobals.destination,
 * which the route and call buttons then read.
 */
package app.rennevex.app_gain_city.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import app.rennevex.app_gain_city.AppGlobals;
import app.rennevex.app_gain_city.R;

/**
 * Class to display the stores on a map
 */

public class StoreMapFragment extends Fragment implements GoogleMap.InfoWindowAdapter, OnMapReadyCallback
{
    /**
     * Holds the host activity as a StoreMapActivity for permission checks and callPhone;
     * onDestroyView clears it along with the view fields.
     */
    Context context;

    View rootView;
    /**
     * Detail panel views, filled by getInfoContents and cleared in onDestroyView.
     */
    RelativeLayout detailLayout;
    TextView nameView;
    TextView addressView;
    TextView phoneView;
    TextView hoursView;
    LinearLayout routeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.store_map, container, false);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        // Creates a new marker list on each view creation, so onMapReady fills an empty list and
        // StoreListFragment searches only the markers of the current map.
        AppGlobals.markers = new ArrayList<>();

        context = (StoreMapActivity) getActivity();
        // getMapAsync calls onMapReady later, so AppGlobals.googleMap and the markers do not exist
        // yet when this method returns.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);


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
                // currentLocation is set only by the location listener in onMapReady; destination
                // is set only in getInfoContents, so this branch relies on a marker's info window
                // having been shown first.
                if (AppGlobals.currentLocation != null)
                {
                    // For example, a current location of 1.3,103.8 and a destination of
                    // 1.35,103.85 give "...&saddr=1.3,103.8&daddr=1.35,103.85".
                    String url = "http://maps.google.com/maps?f=d&hl=es&saddr=" + AppGlobals.currentLocation.latitude + "," + AppGlobals.currentLocation.longitude + "&daddr=" + AppGlobals.destination.latitude + "," + AppGlobals.destination.longitude;
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                    // Naming the component explicitly sends the intent only to that activity in
                    // the Maps package.
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    StoreMapFragment.this.startActivity(intent);
                }
                else
                {
                    // Without a location, marks directions as pending and asks for both
                    // permissions with request code 5, the same code onMapReady uses.
                    AppGlobals.directionsPending = true;
                    String[] perms = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
                    ActivityCompat.requestPermissions((StoreMapActivity) context, perms, 5);
                }
            }

        });
        // Calls the number that the last shown info window stored in AppGlobals.phoneNumber.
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
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Resets the same shared paging state that StoreListFragment resets in its onResume.
        AppGlobals.pageIndex = 0;
        AppGlobals.selectedPosition = -1;
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        if (googleMap != null)
        {
            int fineLoc;
            int coarseLoc;

            AppGlobals.googleMap = googleMap;
            googleMap.setInfoWindowAdapter(this);

            // With no stores, the camera does not move, no permission is checked and no markers
            // are added.
            if (AppGlobals.stores.size() != 0)
            {
                // Zoom 10 centred on the first store; text that is not a number makes parseDouble
                // throw NumberFormatException.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(AppGlobals.stores.get(0).getLatitude()), Double.parseDouble(AppGlobals.stores.get(0).getLongitude())), 10f));

                fineLoc = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                coarseLoc = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

                // Tracking starts only when both permissions are granted; if either is missing,
                // both are requested.
                if (fineLoc == PackageManager.PERMISSION_GRANTED && coarseLoc == PackageManager.PERMISSION_GRANTED)
                {
                    googleMap.setMyLocationEnabled(true);
                    googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener()
                    {
                        @Override
                        public void onMyLocationChange(Location location)
                        {
                            // Keeps the latest fix so the route button can use it as the start
                            // point.
                            AppGlobals.currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                        }
                    });
                }
                else
                {
                    String[] perms = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
                    ActivityCompat.requestPermissions((StoreMapActivity) context, perms, 5);
                }

                for (StoreItem s : AppGlobals.stores)
                {
                    Marker m;

                    // Marker text is six "::"-separated fields: name, address, phone, "open -
                    // close", latitude, longitude. For example "A::B::123::9 - 5::1.3::103.8". getInfoContents
                    // reads them by index 0 to 5, so no field may contain "::" and the order must
                    // not change.
                    m = googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(Double.parseDouble(s.getLatitude()), Double.parseDouble(s.getLongitude())))
                            .title(s.getName() + "::" + s.getAddress() + "::" + s.getPhone() + "::" + s.getOpeningTime() + " - " + s.getClosingTime() + "::" + s.getLatitude() + "::" + s.getLongitude()));

                    // Markers keep the order of stores; the list fragment matches them by
                    // coordinates, not by index.
                    AppGlobals.markers.add(m);
                }
            }
        }
    }

    @Override
    public View getInfoWindow(Marker marker)
    {
        // Returning null makes the map draw its default window frame around the view from
        // getInfoContents.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker)
    {
        // Runs whenever a marker's info window opens, including from showInfoWindow in
        // StoreListFragment, so it also fills the panel below the map.
        detailLayout.setVisibility(View.VISIBLE);

        // For "Shop::1 Main St::555::8 - 6::1.3::103.8" this gives six parts, indexes 0 to 5;
        // split drops trailing empty strings, so an empty longitude leaves five parts and index 5
        // throws.
        String[] infoString = marker.getTitle().split("::");
        View v = getLayoutInflater().inflate(R.layout.marker_popup, null);
        TextView name = (TextView) v.findViewById(R.id.name);
        name.setText(infoString[0]);
        nameView.setText(infoString[0]);
        addressView.setText(infoString[1]);
        phoneView.setText("Tel:" + infoString[2]);
        AppGlobals.phoneNumber = infoString[2];
        hoursView.setText(infoString[3]);

        // The destination comes from the marker's title text, not from marker.getPosition().
        AppGlobals.destination = new LatLng(Double.parseDouble(infoString[4]), Double.parseDouble(infoString[5]));

        return v;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Drops view references so they are not held after onDestroyView().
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
