/*
 * Shows a single need on a map whose details arrive as fragment arguments. During onCreateView,
 * initUi copies the name, description, ids, coordinates and photo into fields, wires the zoom and
 * centre buttons, and in "isFull" mode hides the host activity's bars. onActivityCreated reuses or
 * attaches a child SupportMapFragment in R.id.map; the first onResume reads the map from it, so
 * that order is required. onResume then centres the camera on the need, optionally marks the
 * user's last location, and hands a MarkerItem plus the map to DownloadWebImageTask. onClick
 * relies on mMap and defaultCameraPosition, which only exist after that first onResume.
 */
package org.obrebex.obrebex.fragments;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.obrebex.obrebex.R;
import org.obrebex.obrebex.adapters.MarkerItem;

public class NeedInfoMapFragment extends BaseFragment implements View.OnClickListener {
    SupportMapFragment fragment;
    private GoogleMap mMap;
    private static final LatLng MOSCOW = new LatLng(55.75222, 37.61556);
    Marker marker;
    ImageView ivZoomPlus, ivZoomMinus, ivCenter;
    CameraPosition defaultCameraPosition;

    String nameString = "";
    String descriptionString = "";
    double longitude = 0.0;
    double latitude = 0.0;
    String needId = "";
    String ownerId = "";
    String photo = "";
    String phoneString = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_map, null);
        initUi(view);
        return view;
    }

    /**
     * Looks the map fragment up first so an instance the child manager already holds (for example
     * after recreation) is reused rather than stacked; onResume reads `fragment`, so this must
     * have run before it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        fragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
        if (fragment == null) {
            fragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map, fragment).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setup runs only while mMap is unset, so later resumes of the same instance keep the
        // existing camera and markers instead of adding a second user marker and image download.
        if (mMap == null) {
            mMap = fragment.getMap();
            // The user's position marker is added only when the activity has a last location;
            // otherwise the map shows the need alone.
            Location loc = activity.getLastLocation();
            if (loc != null) {
                MarkerOptions userIndicator = new MarkerOptions()
                        .position(new LatLng(loc.getLatitude(), loc.getLongitude()))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_volunteer_1));
                mMap.addMarker(userIndicator);
            }
            // Missing "needLat"/"needLon" arguments fall back to 0.0 in initUi, so the camera
            // would then centre on latitude 0, longitude 0.
            final LatLng latLng = new LatLng(latitude, longitude);
            Bundle args = getArguments();

            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.setMyLocationEnabled(false);
            // "isFull" selects the full-screen variant: only there are the custom zoom and centre
            // buttons shown, because the built-in zoom controls are turned off just above.
            if (args.getBoolean("isFull")) {
                ivZoomPlus.setVisibility(View.VISIBLE);
                ivZoomMinus.setVisibility(View.VISIBLE);
                ivCenter.setVisibility(View.VISIBLE);
            } else {
                ivZoomPlus.setVisibility(View.GONE);
                ivZoomMinus.setVisibility(View.GONE);
                ivCenter.setVisibility(View.GONE);
            }
            // Stored in a field because the centre button animates back to this exact position,
            // the need's point at zoom 12.
            defaultCameraPosition = new CameraPosition.Builder().target(latLng).zoom(12.0f).build();
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(defaultCameraPosition));

            MarkerItem mMarkerItem;
            mMarkerItem = new MarkerItem(latitude,
                    longitude, nameString, descriptionString, needId, ownerId, "", photo);
            // The marker for the need itself is not added here; the task receives the item and the
            // map, so any marker for it comes from that task.
            DownloadWebImageTask downloadTask = new DownloadWebImageTask();
            downloadTask.setMarkerItem(mMarkerItem);
            downloadTask.setmMap(mMap);
            downloadTask.execute();
        }
    }

    private void initUi(View view) {
        Bundle args = getArguments();
        nameString = args.getString("name");
        descriptionString = args.getString("description");
        needId = args.getString("needId");
        ownerId = args.getString("ownerId");
        latitude = args.getDouble("needLat", 0.0);
        longitude = args.getDouble("needLon", 0.0);
        photo = args.getString("photo");
        // Full mode hides the activity's publish, reply, main and title bars; nothing in this
        // class shows them again.
        if (args.getBoolean("isFull")) {
            activity.llPublish.setVisibility(View.GONE);
            activity.llReply.setVisibility(View.GONE);
            activity.llMain.setVisibility(View.GONE);
            activity.titleBar.setVisibility(View.GONE);
        }
        ivZoomPlus = (ImageView) view.findViewById(R.id.ivZoomPlus);
        ivZoomMinus = (ImageView) view.findViewById(R.id.ivZoomMinus);
        ivCenter = (ImageView) view.findViewById(R.id.ivCenter);
        ivZoomPlus.setOnClickListener(this);
        ivZoomMinus.setOnClickListener(this);
        ivCenter.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivZoomPlus:
                // Zooms in one level only while below the map's maximum; for example a camera at
                // 12 animates to 13, while one already at the maximum is left as it is.
                if (mMap.getCameraPosition().zoom < mMap.getMaxZoomLevel()) {
                    mMap.animateCamera(CameraUpdateFactory.zoomTo(mMap.getCameraPosition().zoom + 1.0f));
                }
                break;
            case R.id.ivZoomMinus:
                // Mirror of zoom-in: one level out, only while above the minimum zoom.
                if (mMap.getCameraPosition().zoom > mMap.getMinZoomLevel()) {
                    mMap.animateCamera(CameraUpdateFactory.zoomTo(mMap.getCameraPosition().zoom - 1.0f));
                }
                break;
            case R.id.ivCenter:
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(defaultCameraPosition));
                break;
            default:
                break;
        }
    }

}
