/*
 * Shows needs on a Google map inside an Android fragment and reloads them whenever the view moves.
 * onResume gets the map from the child SupportMapFragment that onActivityCreated attached, so that
 * step must come first, and then posts delayed messages to a main-thread handler that place the
 * camera and start a search. Each search sends the visible bounding box through
 * activity.baseRequests. resultListener parses the JSON reply into MarkerItem objects, and
 * infoReceived clears the map and starts one image task per item, each adding its marker once its
 * icon is ready. The isNeedUpdate flag lets only one camera-triggered search run until a reply
 * reopens it, and every path shares the saved map position, zoom and radius in
 * activity.prefLoader.
 */
package org.obrebex.obrebex.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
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
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.obrebex.obrebex.MainActivity;
import org.obrebex.obrebex.R;
import org.obrebex.obrebex.adapters.MarkerItem;
import org.obrebex.obrebex.app.VolunteerApp;
import org.obrebex.obrebex.tasks.RequestTask;

public class AllNeedsMapFragment extends BaseFragment implements View.OnClickListener, GoogleMap.OnInfoWindowClickListener{

	RelativeLayout rlMapHolder;
	ImageView ivZoomPlus, ivZoomMinus, ivCenter;
	GoogleMap mMap;
	CameraPosition defaultCameraPosition;
	
	private static final String TAG = AllNeedsMapFragment.class.getSimpleName();
	/**
	 * Search gate: onCameraChange searches only while this is true and clears it at once; the
	 * UPDATE_NEED message, posted by infoReceived and changeSearch, sets it again.
	 */
	boolean isNeedUpdate = true;
	/**
	 * When true, camera-triggered searches use category 0 and an empty phrase instead of the saved
	 * search filters.
	 */
	boolean isAllNeeds = false;
	List<Marker> markerList =  new ArrayList<Marker>();
	/**
	 * Links each need marker to its item so onInfoWindowClick can find the data; only
	 * addMarkerItemWithBitmap fills it, so the user-position marker has no entry.
	 */
	private HashMap<Marker, MarkerItem> mMarkersMap =  new HashMap<Marker, MarkerItem>();
	/**
	 * The image tasks of the latest search, cancelled when the next search clears the map.
	 */
	private List<DownloadWebImageTask> imageTasks = new ArrayList<DownloadWebImageTask>();
	Marker marker;
	/**
	 * The marker whose info window the marker click listener opened last, or null when none is
	 * open.
	 */
	Marker lastOpenned = null;
	/**
	 * Set in onPause and cleared at the end of onResume, so camera changes while paused neither
	 * overwrite the saved position nor search.
	 */
	boolean fragmentClose = false;
	Context context;
	Bundle args;
	
	SupportMapFragment fragment;
	
	
	private final static int UPDATE_NEED = 1;
	private final static int UPDATE_MAP = 2;
	private final static int PLACE_CAMERA = 0;
	/**
	 * A delay of 0 still queues the message, so the gate reopens only after the current
	 * main-thread work has finished.
	 */
	private static final long UPDATE_DELAY = 0;
	/**
	 * Delay in milliseconds before the first camera placement and map refresh after a resume.
	 */
	private static final long MAP_DELAY = 500;

	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		// Each new view starts with the gate open, so the first camera change can search.
		isNeedUpdate = true;
		
		context = getActivity();
		// Starts from the last saved position and zoom; PLACE_CAMERA may move the camera to the
		// device location later.
		defaultCameraPosition = new CameraPosition.Builder().target(
                new LatLng(activity.prefLoader.getMapLatitude(), activity.prefLoader.getMapLongitude())).zoom(activity.prefLoader.getMapZoom()).build();
		
		View view = inflater.inflate(R.layout.fragment_map, container, false);
		
		initTitleBar();
		
		ivZoomPlus = (ImageView) view.findViewById(R.id.ivZoomPlus);
		ivZoomMinus = (ImageView) view.findViewById(R.id.ivZoomMinus);
		ivCenter = (ImageView) view.findViewById(R.id.ivCenter);
		
		ivZoomPlus.setOnClickListener(this);
		ivZoomMinus.setOnClickListener(this);
		ivCenter.setOnClickListener(this);
		
		return view;
	}
	
	/**
	 * Reuses the host activity's shared title bar for the map: only the locate icon stays visible,
	 * and its clicks come to onClick.
	 */
	private void initTitleBar(){
		
		activity.ivTitleNeedLocate.setVisibility(View.VISIBLE);
		activity.buttonTitleBarLeft.setVisibility(View.GONE);
		activity.buttonTitleBarRight.setVisibility(View.GONE);

		activity.ivTitleNeedLocate.setOnClickListener(this);
		activity.tvTitleBarTitle.setText(getString(R.string.map));
	}
	
	/**
	 * Saves the centre and radius as the latest map position, refreshes categories from the stored
	 * response, then requests needs inside the box from (latTopLeft, lonTopLeft) to
	 * (latBottomRight, lonBottomRight). The remaining filters are read from prefLoader at call
	 * time, and the reply arrives in resultListener.
	 */
	public void updateNeeds(final float lt, final float lg, final int radius, final float latTopLeft, final float lonTopLeft, final float latBottomRight, final float lonBottomRight, final int category, final String descr) {
		
		activity.prefLoader.setMapLatitude(lt);
		activity.prefLoader.setMapLongitude(lg);
		activity.prefLoader.setMapRadius(radius);
		
		activity.updateCategories(activity.prefLoader.getCategoriesResponse(), true);
		
		activity.baseRequests.searchNeedsMap(latTopLeft, lonTopLeft, latBottomRight, lonBottomRight, category, descr, new StringBuilder().append(activity.prefLoader.getSearchGive()).toString(), activity.prefLoader.getSearchPayment(), activity.prefLoader.getCategoriesArray(), activity.prefLoader.isSearchCountry(), resultListener, false);
	}
	
	/**
	 * Turns the search reply into MarkerItems. Every reply, including an error or unparsable text,
	 * ends in infoReceived, so the map is redrawn and the gate reopened even when nothing was
	 * found.
	 */
	private RequestTask.OnRequestObtainedListener resultListener = new RequestTask.OnRequestObtainedListener() {
		
		@Override
		public void onRequestObtained(String result) {
			
			ArrayList<MarkerItem> items = new ArrayList<MarkerItem>();
					
		   	try {
		   		
	   			Log.e(TAG, new StringBuilder().append(result).toString());
		   		
		   		JSONObject loginObject = new JSONObject(result);
		   		// Only an error_code of OK, in any letter case, counts as success; a missing code
		   		// counts as failure.
		   		if(loginObject.optString("error_code", "").equalsIgnoreCase("OK")){
		   			JSONArray dataArray = loginObject.optJSONArray("data");
		   			
		   			if(dataArray != null){
		   				for(int i = 0; i < dataArray.length(); i++){
		   					JSONObject markerObject = dataArray.optJSONObject(i);
		   					if(markerObject != null){
		   						
		   						// Missing coordinates default to 0, which places such a need at
		   						// latitude 0, longitude 0.
		   						double longitude = markerObject.optDouble("lg", 0);
		   						double latitude = markerObject.optDouble("lt", 0);
		   						String name = markerObject.optString("name", "");
		   						String description = markerObject.optString("description", "");
		   						String needId = markerObject.optString("id", "");
		   						String ownerId = markerObject.optString("owner_id", "");
								String categoryId = markerObject.optString("category_id", "");
								
								// The icon URL is looked up by category, so all needs of one
								// category share one image and one cache file.
								String photo = MainActivity.mCategoriesPhotos.get(categoryId);

		   						items.add(new MarkerItem(latitude, longitude, name, description, needId, ownerId, categoryId, photo));
		   					}
		   				}
		   			}
		   		}
		   		else{
		   			String error = new StringBuilder().append(loginObject.optString("error_text")).toString();
		   			// An error text equal to the permissions_error string logs the user out; other
		   			// errors are only logged.
		   			if(error.equalsIgnoreCase(context.getString(R.string.permissions_error))){
		   				
		   				activity.logout();
		   			}
		   			
		   			Log.e(TAG, error);
		   		}
		   		
		   	} catch (Exception ex) {
		   		// If the reply cannot be parsed as JSON, items stays empty and the map is cleared.
		   		Log.e(TAG, Log.getStackTraceString(ex));
		   	}
		   	
		   	infoReceived(items);
		}
	};

	
	
	@Override
	public void onResume() {
		super.onResume();
		activity.showMainTabs();
		activity.setFragmentName(VolunteerApp.FragmentName.MAIN_MAP);
		
		// The map and its listeners are set up only on the first resume; later resumes reuse them
		// and only post UPDATE_MAP.
		if (mMap == null) {
			mMap = fragment.getMap();

			// The camera is positioned once the delay has passed. PLACE_CAMERA is queued before
			// UPDATE_MAP with the same delay, so it is handled first.
			handler.sendEmptyMessageDelayed(AllNeedsMapFragment.PLACE_CAMERA, MAP_DELAY);
			
			mMap.getUiSettings().setZoomControlsEnabled(false);
			mMap.setMyLocationEnabled(false);
			mMap.setOnInfoWindowClickListener(this);
			// Shows the saved position right away, before PLACE_CAMERA runs.
			mMap.moveCamera(CameraUpdateFactory.newCameraPosition(defaultCameraPosition));
			mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				
				@Override
				public boolean onMarkerClick(Marker marker) {
					
					// Toggles info windows: tapping the open marker closes it, while tapping
					// another closes the old one and opens the new one.
					if(lastOpenned != null) {
						// Close the info window
						   lastOpenned.hideInfoWindow();

						   // Is the marker the same marker that was already open
						   if (lastOpenned.equals(marker)) {
						      // Nullify the lastOpenned object
						      lastOpenned = null;
						      // Return so that the info window isn't opened again
						      return true;
						   }
						   }

						   // Open the info window for the marker
						   marker.showInfoWindow();
						   // Re-assign the last openned such that we can close it later
						   lastOpenned = marker;

						   // Event was handled by our code do not launch default behaviour.
						   return true;
				}
			});
			
			// Every camera move, including the moveCamera and animateCamera calls in this class,
			// arrives here. It saves the new position and zoom and, if the gate is open, searches
			// the visible area.
			mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
					if (!fragmentClose) {
						LatLng mapPosition = position.target;
						Log.e(TAG, mapPosition.toString());

						activity.prefLoader.setMapLatitude((float) mapPosition.latitude);
						activity.prefLoader.setMapLongitude((float) mapPosition.longitude);
						activity.prefLoader.setMapZoom(position.zoom);

						VisibleRegion vr = mMap.getProjection().getVisibleRegion();
						// The visible bounds become edges: left and right are longitudes, top and
						// bottom latitudes, in the order updateNeeds takes them.
						double left = vr.latLngBounds.southwest.longitude;
						double top = vr.latLngBounds.northeast.latitude;
						double right = vr.latLngBounds.northeast.longitude;
						double bottom = vr.latLngBounds.southwest.latitude;

						Location middleLeft = new Location("middleLeft");
						middleLeft.setLatitude(vr.latLngBounds.getCenter().latitude);
						middleLeft.setLongitude(left);

						Location center = new Location("center");
						center.setLatitude(vr.latLngBounds.getCenter().latitude);
						center.setLongitude(vr.latLngBounds.getCenter().longitude);

						// Half the visible width in metres, measured along the centre latitude
						// from the centre to the left edge.
						float dis = center.distanceTo(middleLeft);

						// Truncated to whole kilometres with a floor of 1: 2500 m gives 2, and 800
						// m gives 0, which becomes 1.
						int radius = ((int) dis) / 1000;
						if (radius < 1) {
							radius = 1;
						}

						if (isNeedUpdate) {
							// Closed before the request so further camera moves do not stack
							// searches before UPDATE_NEED reopens the gate.
							isNeedUpdate = false;

							if (isAllNeeds) {
								updateNeeds((float) mapPosition.latitude, (float) mapPosition.longitude, radius, (float) top, (float) left, (float) bottom, (float) right, 0, "");
								} 
							else {
								int category = 0;
								try {
									// A saved category that is not a number leaves category at 0.
									category = Integer.parseInt(activity.prefLoader.getSearchCategory());
								} catch (Exception ex) {}
								updateNeeds((float) mapPosition.latitude, (float) mapPosition.longitude, radius, (float) top, (float) left, (float) bottom, (float) right, category, activity.prefLoader.getSearchPhrase());
								}
						}
					}
				}
			});
		}
		
		// Posted on every resume, so returning to this screen always reruns the search with the
		// saved filters.
		handler.sendEmptyMessageDelayed(AllNeedsMapFragment.UPDATE_MAP, MAP_DELAY);
		fragmentClose = false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		fragmentClose = true;
	}
	
	public void setArgs(Bundle args){
		
		this.args = args;
	}

	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivZoomPlus:
			// Zooms one level per tap and does nothing at the limit; zooming out below works the
			// same way.
			if(mMap.getCameraPosition().zoom < mMap.getMaxZoomLevel())
				mMap.animateCamera(CameraUpdateFactory.zoomTo(mMap.getCameraPosition().zoom + 1));
			break;

		case R.id.ivZoomMinus:
			if(mMap.getCameraPosition().zoom > mMap.getMinZoomLevel())
				mMap.animateCamera(CameraUpdateFactory.zoomTo(mMap.getCameraPosition().zoom - 1));

			break;
			
		case R.id.ivCenter:
			
			// Centres on the last known device location at the saved zoom; the resulting camera
			// change saves the position and searches if the gate is open.
			if(activity != null){
				Location loc = activity.getLastLocation();
				if(loc != null){
					LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
					
					activity.prefLoader.setMapLatitude((float) loc.getLatitude());
					activity.prefLoader.setMapLongitude((float) loc.getLongitude());
					
					defaultCameraPosition = new CameraPosition.Builder().target(latLng).zoom(activity.prefLoader.getMapZoom()).build();
					mMap.animateCamera(CameraUpdateFactory.newCameraPosition(defaultCameraPosition));
				}
			}

			break;
			
		case R.id.ivTitleNeedLocate:
			
			// Opens the locate screen on the back stack, passing isFromMap as true.
			NeedsLocateFragment fragment = new NeedsLocateFragment();
			Bundle args = new Bundle();
			args.putBoolean("isFromMap", true);
			fragment.setArguments(args);
			
			activity.addCurrentFragmentWithStack(fragment, VolunteerApp.FragmentName.NEEDS_LOCATE);
			
			break;

		default:
			break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Uses the child fragment manager because the map is nested in this fragment; a map
		// fragment already present is reused rather than added a second time.
		FragmentManager fm = getChildFragmentManager();
		fragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
		if (fragment == null) {
			fragment = SupportMapFragment.newInstance();
			fm.beginTransaction().replace(R.id.map, fragment).commit();
		}
	}
	
	

	public void infoReceived(ArrayList<MarkerItem> items){
		
		// Posted first, with no delay, so the gate reopens even when mMap is null and nothing is
		// drawn.
		handler.sendEmptyMessageDelayed(AllNeedsMapFragment.UPDATE_NEED, AllNeedsMapFragment.UPDATE_DELAY);
		
		if(mMap != null && markerList != null){
			
			// clear() also removes the user-position marker, which is added again below. Need
			// markers appear later, one at a time, as their image tasks finish; the tasks of an
			// earlier search are cancelled, so they add none to this map.
			mMap.clear();
			markerList.clear();
			mMarkersMap.clear();
			for (DownloadWebImageTask task : imageTasks)
				task.cancel(false);
			imageTasks.clear();

			if(items != null){
				for(int i = 0; i < items.size(); i++){
					MarkerItem item = items.get(i);
					
					addMarkerForMap(item);
				}
			}
			
			Location loc = activity.getLastLocation();
			if(loc != null){
				
				final MarkerOptions userIndicator = new MarkerOptions().position(new LatLng(loc.getLatitude(), loc.getLongitude())).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_volunteer_1));
				mMap.addMarker(userIndicator);
			}
		}
	}

	/**
	 * Clears the map and restarts the search. With isAllNeeds false, it searches the box around
	 * the saved position at once with the given radius and category, without checking the gate.
	 * With true, it only reopens the gate and moves the camera, leaving the search to the next
	 * camera change.
	 */
	public void changeSearch(boolean isAllNeeds, int radius, int category) {
		
		if(mMap != null)
			mMap.clear();

		this.isAllNeeds = isAllNeeds;
		
		if(!isAllNeeds){
			Location loc = activity.getLastLocation();
			if(loc != null){
				
				final MarkerOptions userIndicator = new MarkerOptions().position(new LatLng(loc.getLatitude(), loc.getLongitude())).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_volunteer_1));
				mMap.addMarker(userIndicator);
			}
			
			// Uses the saved position rather than the device location, so the camera stays where
			// the user left it.
			LatLng latLng = new LatLng(activity.prefLoader.getMapLatitude(), activity.prefLoader.getMapLongitude());
			
			defaultCameraPosition = new CameraPosition.Builder().target(latLng).zoom(activity.prefLoader.getMapZoom()).build();
			mMap.moveCamera(CameraUpdateFactory.newCameraPosition(defaultCameraPosition));
			
			
			// updatePosition takes longitude first, then latitude.
			activity.updatePosition((float)latLng.longitude, (float)latLng.latitude);
			
			// Read after moveCamera, so the box comes from the camera just set.
			VisibleRegion vr = mMap.getProjection().getVisibleRegion();
			double left = vr.latLngBounds.southwest.longitude;
			double top = vr.latLngBounds.northeast.latitude;
			double right = vr.latLngBounds.northeast.longitude;
			double bottom = vr.latLngBounds.southwest.latitude;
			
			updateNeeds((float) latLng.latitude, (float) latLng.longitude, radius, (float) top, (float) left, (float) bottom, (float) right, category, activity.prefLoader.getSearchPhrase());
		}
		else{
			Location loc = activity.getLastLocation();
			if(loc != null){
				
				final MarkerOptions userIndicator = new MarkerOptions().position(new LatLng(loc.getLatitude(), loc.getLongitude())).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_volunteer_1));
				mMap.addMarker(userIndicator);
			}
			
			// Reopens the gate so the camera move below can start a search.
			handler.sendEmptyMessageDelayed(AllNeedsMapFragment.UPDATE_NEED, AllNeedsMapFragment.UPDATE_DELAY);
			LatLng latLng = new LatLng(activity.prefLoader.getMapLatitude(), activity.prefLoader.getMapLongitude());
			defaultCameraPosition = new CameraPosition.Builder().target(latLng).zoom(activity.prefLoader.getMapZoom()).build();
			mMap.moveCamera(CameraUpdateFactory.newCameraPosition(defaultCameraPosition));
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		
		MarkerItem item = mMarkersMap.get(marker);
		
		// Copies the item's fields into the arguments of NeedInfoFragment, which is then pushed on
		// the back stack.
		Bundle args = new Bundle();
		args.putString("name", item.getName());
		args.putString("description", item.getDescription());
		args.putString("needId", item.getNeedId());
		args.putString("ownerId", item.getOwnerId());
		args.putDouble("needLon", item.getLongitude());
		args.putDouble("needLat", item.getLatitude());
		args.putString("photo", item.getPhoto());
		args.putDouble("distance", item.getDistance());
		
		NeedInfoFragment fragment = new NeedInfoFragment();
		fragment.setArguments(args);
		
		activity.addCurrentFragmentWithStack(fragment, VolunteerApp.FragmentName.NEED_INFO);
	}
	
	/**
	 * Handles delayed work on the main thread. PLACE_CAMERA does the initial camera placement and
	 * search, UPDATE_NEED reopens the search gate, and UPDATE_MAP reruns the search.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case PLACE_CAMERA:
				if (activity != null)
				{		
					Location loc = activity.getLastLocation();
					// The device location is used only when one is known and the map-update flag
					// is set; otherwise the camera returns to the saved position.
					if(loc != null && activity.prefLoader.getMapUpdate()){

						
						Log.e(TAG, "location found");
						LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
						
						activity.prefLoader.setMapLatitude((float) loc.getLatitude());
						activity.prefLoader.setMapLongitude((float) loc.getLongitude());
						
						defaultCameraPosition = new CameraPosition.Builder().target(latLng).zoom(activity.prefLoader.getMapZoom()).build();
						mMap.moveCamera(CameraUpdateFactory.newCameraPosition(defaultCameraPosition));
						
						activity.updatePosition((float)latLng.longitude, (float)latLng.latitude);
					}
					else{
						LatLng latLng = new LatLng(activity.prefLoader.getMapLatitude(), activity.prefLoader.getMapLongitude());
						defaultCameraPosition = 
				                new CameraPosition.Builder().target(latLng).zoom(activity.prefLoader.getMapZoom()).build();

						mMap.moveCamera(CameraUpdateFactory.newCameraPosition(defaultCameraPosition));
						
						activity.updatePosition((float)latLng.longitude, (float)latLng.latitude);
					}
					
					// getMapUpdate works as a one-shot. Only the first PLACE_CAMERA after it is set
					// moves the camera to the device location. Later ones restore the saved
					// position.
					if(activity.prefLoader.getMapUpdate()){
						activity.prefLoader.setMapUpdate(false);
					}
					
					// Searches the new area with the saved filters; on the first resume, the
					// UPDATE_MAP queued right after this message searches again.
					updateMap();
				}
				break;
				
			case UPDATE_NEED:
				isNeedUpdate = true;
				break;
				
			case UPDATE_MAP:
				updateMap();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
    /**
     * Loads a marker's category image, from the cache when present,
     * and places the marker with its info window
     */
    private class DownloadWebImageTask extends AsyncTask<String, Void, Bitmap> {
        
        /**
         * Set by addMarkerForMap before execute; doInBackground reads the URL from it and ignores
         * its own arguments.
         */
        private  MarkerItem mMarkerItem;
        
        public void setMarkerItem(MarkerItem markerItem){
        	mMarkerItem = markerItem;
        }
 
        @Override
        protected Bitmap doInBackground(String... strings) {
        	Bitmap bitmap = null;
        	InputStream in = null;
     
	        try {
	        	String imageUrl = mMarkerItem.getPhoto();
	        	
	        	// The cache file name is built from the URL, so an image is downloaded once and
	        	// then read from the cache directory.
	        	String filePath = generatePathFromUrl(imageUrl);

	        	File file = new File(filePath);
	            // A cached file that cannot be decoded yields null, and the image is downloaded
	            // again.
	            if(file.exists()){
	            	bitmap = BitmapFactory.decodeFile(filePath);
	            }
	            
	            if (bitmap == null) {
	            	
	            	URL url = new URL(imageUrl);
		
		            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		
		            in = new BufferedInputStream(urlConnection.getInputStream());
		            // The downloaded image is written to the cache as PNG, which is lossless, so
		            // the quality value 100 has no effect.
		            bitmap =  BitmapFactory.decodeStream(in);
			        try (FileOutputStream out = new FileOutputStream(filePath)) {
			        	bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			        }
			        urlConnection.disconnect();
	            }
	        } catch (Exception e) {
	        } finally {
		        try {
		        	in.close();
		        }catch (Exception e) {
		     	}
	        }
	        // Null when both the cache and the download fail, including when an exception was
	        // swallowed above.
	        return bitmap;
        }
        @Override
        protected void onPostExecute(Bitmap bm) {
			
            // A need whose image could not be loaded gets no marker. AsyncTask calls onPostExecute
            // only for tasks that were not cancelled, so a search that infoReceived replaced adds
            // nothing.
            if (bm != null) {
            	// drop the bitmap if the task has been cancelled
                if (isCancelled()) {
                	bm = null;
                }
                
                addMarkerItemWithBitmap(mMarkerItem, bm);
            }
        }
    }
    	
    /**
     * Adds one need marker with the image as its icon and the name and description for its info
     * window, then records it for onInfoWindowClick.
     */
    private void addMarkerItemWithBitmap(MarkerItem markerItem, Bitmap bitmap) {
		LatLng markerPosition = new LatLng(markerItem.getLatitude(), markerItem.getLongitude());
		Marker marker = mMap.addMarker(new MarkerOptions().position(markerPosition).title(markerItem.getName()).snippet(markerItem.getDescription()).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
		mMarkersMap.put(marker, markerItem);
	}
    
    /**
     * Starts the icon load for one need and keeps the task so the next infoReceived can cancel it;
     * the marker itself appears in onPostExecute.
     */
    private void addMarkerForMap(MarkerItem markerItem) {

		DownloadWebImageTask downloadTask = new DownloadWebImageTask();
		downloadTask.setMarkerItem(markerItem);
		downloadTask.execute();
		imageTasks.add(downloadTask);
	}
    
    /**
     * Flattens the URL into one file name in the app cache directory. The "://" separator, dots
     * and slashes all become underscores, and then the last underscore turns back into a dot to
     * keep the extension, so a/b.png becomes a_b_png and then a_b.png. A string with none of these
     * characters and no underscore gives lastIndexOf -1, so substring throws, and doInBackground
     * catches the exception.
     */
    private String generatePathFromUrl(String url){
		
		String file = url.replace("://", "_");
		
		file = file.replace(".", "_");
		file = file.replace("/", "_");
		
		file = file.substring(0, file.lastIndexOf('_')) + "." + file.substring(file.lastIndexOf('_') + 1, file.length());
	
		
		return getActivity().getCacheDir().getPath() + File.separator + file;
	}    
    
    /**
     * Reruns the search with the saved radius and the saved category, which becomes 0 with the
     * error logged if it is not a number. Passing false also sets isAllNeeds back to false.
     */
    public void updateMap(){
		
		int categoryId = 0;
		try { categoryId = Integer.parseInt(activity.prefLoader.getSearchCategory());} catch (Exception ex) { Log.e(TAG, Log.getStackTraceString(ex)); }
		
		changeSearch(false, activity.prefLoader.getSearchRadius(), categoryId);
    }
}
