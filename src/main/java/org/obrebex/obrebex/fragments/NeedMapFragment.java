/*
 * Lets the user pick a position by panning a map under a fixed target marker. Each camera change
 * moves the marker to the new centre, reports it to the activity's updatePosition and an optional
 * MapListener, and places or moves a marker at the user's last known location. The camera starts
 * at MOSCOW at zoom 12; outside "isFull" mode a handler message sent on the first resume jumps to
 * the user's location 500 ms later unless an existing need is being edited. Nonzero "lat"/"lon"
 * arguments re-centre the marker on every resume through setNeedPositition. onActivityCreated must
 * supply `fragment` before onResume, and setNeedPositition and changeButtons do nothing useful or
 * fail before that first resume.
 */
package org.obrebex.obrebex.fragments;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.obrebex.obrebex.R;

public class NeedMapFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = NeedMapFragment.class.getSimpleName();
    SupportMapFragment fragment;
    GoogleMap mMap;
    private static final LatLng MOSCOW = new LatLng(55.75222, 37.61556);
    Marker marker;
    Marker userIndicator;
    RelativeLayout rlMapHolder;
    ImageView ivZoomPlus, ivZoomMinus, ivCenter;
    Context context;
    /**
     * Target of the centre button; it starts at MOSCOW and is replaced by the handler's jump to
     * the user and by setNeedPositition.
     */
    CameraPosition defaultCameraPosition = new CameraPosition.Builder().target(MOSCOW).zoom(12.0f).build();
    /**
     * True when editing an existing need, which stops the delayed jump to the user's location from
     * overwriting that need's position.
     */
    boolean isNeedEdit = false;
    private static final int MOVE_TO_USER_LOCATION = 0;
    /**
     * Delay in milliseconds before the MOVE_TO_USER_LOCATION message is handled.
     */
    private static final long MOVE_TO_USER_DELAY = 500;

    MapListener mListener;

    /**
     * Callback receiving the camera's centre after every camera change; one listener at most, held
     * in mListener.
     */
    public interface MapListener {
        void onChange(LatLng latLng);
    }


    // Moves the map to the user's last known location after a short delay
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MOVE_TO_USER_LOCATION:
                    // When the activity has no last location, nothing moves and the map stays at
                    // MOSCOW.
                    if (!isNeedEdit) {
                        Location loc = activity.getLastLocation();
                        if (loc != null) {
                            LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
                            marker.setPosition(latLng);
                            defaultCameraPosition = new CameraPosition.Builder().target(latLng).zoom(12.0f).build();
                            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(defaultCameraPosition));
                            // updatePosition takes longitude first, then latitude, both narrowed
                            // to float; the camera listener uses the same order.
                            activity.updatePosition((float) latLng.longitude, (float) latLng.latitude);
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        context = getActivity();
        if (getArguments() != null) {
            isNeedEdit = getArguments().getBoolean("isNeedEdit");
        }

        View view = inflater.inflate(R.layout.fragment_map, null);
        ivZoomPlus = (ImageView) view.findViewById(R.id.ivZoomPlus);
        ivZoomMinus = (ImageView) view.findViewById(R.id.ivZoomMinus);
        ivCenter = (ImageView) view.findViewById(R.id.ivCenter);
        ivZoomPlus.setOnClickListener(this);
        ivZoomMinus.setOnClickListener(this);
        ivCenter.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // As in a first-time setup, everything inside runs once per instance; later resumes only
        // reapply the argument position below.
        if (mMap == null) {

            mMap = fragment.getMap();
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.setMyLocationEnabled(false);
            if (getArguments().getBoolean("isFull")) {
                ivZoomPlus.setVisibility(View.VISIBLE);
                ivZoomMinus.setVisibility(View.VISIBLE);
                ivCenter.setVisibility(View.VISIBLE);
            } else {
                ivZoomPlus.setVisibility(View.GONE);
                ivZoomMinus.setVisibility(View.GONE);
                ivCenter.setVisibility(View.GONE);
            }
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(defaultCameraPosition));
            // Starts at MOSCOW to match the initial camera target, and is then kept at the camera
            // centre by the listener below.
            marker = mMap.addMarker(new MarkerOptions().position(MOSCOW).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_target)));
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    LatLng latLng = cameraPosition.target;
                    Log.e(TAG, latLng.toString());
                    marker.setPosition(latLng);
                    activity.updatePosition((float) latLng.longitude, (float) latLng.latitude);
                    if (mListener != null) {
                        mListener.onChange(latLng);
                    }

                    // The user marker is created on the first camera change that finds a location
                    // and is only moved afterwards, so it refreshes only when the camera moves.
                    Location loc = activity.getLastLocation();
                    if (loc != null) {
                        if (userIndicator == null) {
                            userIndicator = mMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(loc.getLatitude(), loc.getLongitude()))
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_volunteer_1)));
                        } else {
                            userIndicator.setPosition(new LatLng(loc.getLatitude(), loc.getLongitude()));
                        }

                    }
                }
            });

            // The delayed jump is scheduled only in the non-full variant; in full mode the map
            // stays where the arguments or MOSCOW put it.
            if (!getArguments().getBoolean("isFull")) {
                handler.sendEmptyMessageDelayed(MOVE_TO_USER_LOCATION, MOVE_TO_USER_DELAY);
            }
        }

        // Both coordinates must be nonzero, so a point exactly on the equator or the prime
        // meridian counts as unset; for example lat 0.0 with lon 37.6 is skipped. This runs on
        // every resume, so returning to the fragment resets the marker and camera to the argument
        // position.
        if (getArguments().getDouble("lat") != 0.0 && getArguments().getDouble("lon") != 0.0) {
            setNeedPositition(getArguments().getDouble("lat"), getArguments().getDouble("lon"));
        }

    }

    @Override
    public void onDestroyView() {
        // The first resume's delayed jump must not move the map once it is gone.
        handler.removeMessages(MOVE_TO_USER_LOCATION);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivZoomPlus:
                if (mMap.getCameraPosition().zoom < mMap.getMaxZoomLevel()) {
                    mMap.animateCamera(CameraUpdateFactory.zoomTo(mMap.getCameraPosition().zoom + 1.0f));
                }
                break;
            case R.id.ivZoomMinus:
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

    /**
     * Does nothing until onResume has created the marker; otherwise moves marker and camera to the
     * point and makes it the centre button's target.
     */
    public void setNeedPositition(double latitude, double longitude) {
        if (marker != null) {
            LatLng latLng = new LatLng(latitude, longitude);
            marker.setPosition(latLng);
            defaultCameraPosition = new CameraPosition.Builder().target(latLng).zoom(12.0f).build();
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(defaultCameraPosition));
        }
    }

    /**
     * Turns the built-in zoom controls and my-location layer on exactly when "isFull" is set; mMap
     * must already exist, so call it only after the first onResume.
     */
    public void changeButtons() {
        mMap.getUiSettings().setZoomControlsEnabled(getArguments().getBoolean("isFull"));
        mMap.setMyLocationEnabled(getArguments().getBoolean("isFull"));
    }

    /**
     * Replaces any previous listener; passing null stops the notifications.
     */
    public void setMapListener(MapListener listener) {
        mListener = listener;
    }
}
