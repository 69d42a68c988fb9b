/*
 * Shows a pull-to-refresh list of needs found around the device's last location, or around the
 * stored map position when there is no fix, loaded 50 at a time. startSearchRequest gathers the
 * search settings and calls updateListNeeds, which sends the search with resultListListener. That
 * listener turns the JSON reply into MarkerItems with a distance and a status, then hands them to
 * updateInfo, which sorts them by distance and refreshes the adapter. The list, the page number,
 * the tapped position and the reload flag all live on the host activity and are shared with other
 * screens. Tapping a row, or a SHOW_INFO message to the handler, opens NeedInfoFragment with that
 * item's fields.
 */
package org.obrebex.obrebex.fragments;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.obrebex.obrebex.MainActivity;
import org.obrebex.obrebex.R;
import org.obrebex.obrebex.adapters.MarkerItem;
import org.obrebex.obrebex.adapters.MarkersListAdapter;
import org.obrebex.obrebex.app.VolunteerApp;
import org.obrebex.obrebex.tasks.RequestTask;

/**
 * Also listens for row taps and for the locate icon in the title bar.
 */
public class MainListFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = MainListFragment.class.getSimpleName();

    PullToRefreshListView lvMain;
    ListView actualListView;
    MarkersListAdapter adapter;
    FrameLayout flEmptyList;
    TextView tvEmptyList;
    /**
     * Status codes given to each parsed item: plain, created since the last fetch, or marked as
     * selected in preferences.
     */
    private static final int DEFAULT_STATE = 0;
    private static final int NEW_STATE = 1;
    private static final int SELECTED_STATE = 2;

    /**
     * The only msg.what value the handler acts on; the handler is passed to the adapter in initUi.
     */
    private static final int SHOW_INFO = 100;

    /**
     * Used to parse each item's date_create; an item whose date fails to parse gets DEFAULT_STATE.
     */
    private static final String formatString = "yyyy-MM-dd'T'HH:mm:ssZ";

    boolean isSearch = true;

    /**
     * Sent to the server as the page size and also used as the threshold that decides whether
     * another page may exist.
     */
    private static final int MAX_ITEMS = 50;
    /**
     * Set when the next page is requested and cleared in updateInfo, so scroll events during a
     * fetch do not send the same page twice.
     */
    boolean loadingMore = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_pulltorefresh_list, null);

        initTitleBar();
        initUi(v);

        return v;
    }

    private void initTitleBar() {
        activity.ivTitleNeedLocate.setVisibility(View.VISIBLE);

        activity.buttonTitleBarLeft.setVisibility(View.GONE);
        activity.buttonTitleBarRight.setVisibility(View.GONE);

        activity.ivTitleNeedLocate.setOnClickListener(this);

        activity.tvTitleBarTitle.setText(getString(R.string.list));

    }

    private void initUi(View v) {
        lvMain = (PullToRefreshListView) v.findViewById(R.id.lvMain);
        actualListView = lvMain.getRefreshableView();

        // The adapter gets one sixteenth of the stored display width, using integer division, so a
        // width of 1080 gives 67.
        int displayWidth = activity.prefLoader.getDisplayWidth();

        adapter = new MarkersListAdapter(getActivity(), activity.items, (displayWidth / 16));
        adapter.setHandler(handler);
        lvMain.setAdapter(adapter);
        actualListView.setOnItemClickListener(this);
        actualListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With rows 40 to 49 visible, 40 + 10 = 50 equals totalItemCount, so the end of
                // the list is on screen.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // Paging starts only when the last row is on screen and every page so far came
                // full (MAX_ITEMS each), so a page shorter than 50 ends the paging.
                if ((lastInScreen == totalItemCount) && (activity.items.size() > 0)) {
                    // With 50 items on page 1, 50 >= 50 * 1, so page 2 is requested. If page 2
                    // adds 30 items, 80 >= 100 fails and paging stops.
                    if (activity.items.size() >= MAX_ITEMS * activity.page) {
                        if (!loadingMore) {
                            loadingMore = true;
                            activity.page++;
                            startSearchRequest();
                        }
                    }
                }
            }
        });

        lvMain.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting page to 1 makes the response listener replace the list rather than
                // append to it.
                activity.currentListPosition = 0;
                activity.page = 1;
                startSearchRequest();
            }
        });

        flEmptyList = (FrameLayout) v.findViewById(R.id.flEmptyList);
        tvEmptyList = (TextView) v.findViewById(R.id.tvEmptyList);
        tvEmptyList.setText(getString(R.string.placeholder_needs));

        // A fetch runs only when the adapter is empty; if the view is rebuilt while the activity
        // still holds items, those items are shown again without a request.
        if (adapter.getCount() <= 0) {
            updateList();
        }
    }

    /**
     * update list items
     */
    public void updateItems(ArrayList<MarkerItem> items) {
        // Only swaps the activity's list reference; the adapter and the views are left unchanged.
        activity.items = items;
    }

    /**
     * update info in list(updating)
     */
    public void updateInfo(ArrayList<MarkerItem> items) {
        activity.items = items;
        if (items.size() > 0) {
            flEmptyList.setVisibility(View.GONE);
            // Sorts in place, so activity.items keeps the distance order, and positions used later
            // by onItemClick and the handler index into that sorted list.
            Collections.sort(items, MarkerItem.markerDistanceComparator);

            if (adapter != null) {
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
                loadingMore = false;
            }
        } else {
            // An empty result shows the placeholder and empties the adapter, so no old row
            // under it can be tapped.
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
            flEmptyList.setVisibility(View.VISIBLE);
        }

        // Stops the pull-to-refresh spinner in both branches, whether or not any items arrived.
        lvMain.onRefreshComplete();
        loadingMore = false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Shifts the list view position down by one to index activity.items; positions 0 and 1
        // both map to item 0.
        if (position > 0) {
            position -= 1;
        }

        activity.currentListPosition = position;
        MarkerItem item = activity.items.get(position);

        // Carries the same keys as the SHOW_INFO case in the handler, so both paths open
        // NeedInfoFragment with identical arguments.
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

    @Override
    public void onDestroyView() {
        try {
            // Any exception here is caught and ignored, so super.onDestroyView still runs.
            SupportMapFragment f = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.lvMain);
            if (f != null) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.remove(f);
                ft.commit();
            }
        } catch (Exception ex) {
        }
        super.onDestroyView();
    }

    public void updateList() {
        // The list is cleared in place, so the adapter and the activity keep sharing one list. The
        // list is cleared only when the adapter exists, but the request is always sent.
        activity.page = 1;
        if (adapter != null) {
            activity.items.clear();
            adapter.setItems(activity.items);
            adapter.notifyDataSetChanged();
        }
        // refresh data
        startSearchRequest();
    }

    public void updateListNeeds(float lat, float lgt, int radius, int category, int page, String phrase) {
        // Reloads the categories from the cached response before each search.
        activity.updateCategories(activity.prefLoader.getCategoriesResponse(), true);

        // The give setting is turned into a String by appending an empty string. The result
        // arrives in resultListListener.
        activity.baseRequests.searchNeeds(lat, lgt, radius, category, phrase, page, MAX_ITEMS, activity.prefLoader.getSearchGive() + "",
                        activity.prefLoader.getSearchPayment(), activity.prefLoader.getCategoriesArray(),
                        activity.prefLoader.isSearchCountry(), resultListListener, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ivTitleNeedLocate:
            NeedsLocateFragment fragment = new NeedsLocateFragment();
            // Raising this flag makes onResume reload the list when the user comes back from the
            // locate screen.
            activity.isNeedListUpdate = true;
            activity.addCurrentFragmentWithStack(fragment, VolunteerApp.FragmentName.NEEDS_LOCATE);
            break;
        }
    }

    /**
     * Life cycle methods
     */

    @Override
    public void onResume() {
        super.onResume();
        activity.setFragmentName(VolunteerApp.FragmentName.MAIN_LIST);
        activity.showMainTabs();
        activity.titleBar.setVisibility(View.VISIBLE);

        // update if needs were added
        if (activity.isNeedListUpdate) {
            // The flag is cleared before the reload, so the reload happens once per change.
            activity.isNeedListUpdate = false;
            updateList();
        }
    }

    /***************************************** REQUESTS *******************************************/

    private void startSearchRequest() {
        // Stays 0 if the stored category cannot be parsed as an integer; the failure is only
        // logged.
        int category = 0;
        try {
            category = Integer.parseInt(activity.prefLoader.getSearchCategory());
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
        activity.tvTitleBarTitle.setText(getString(R.string.list));

        // refresh data
        Location loc = activity.getLastLocation();
        if (loc != null) {
            updateListNeeds((float) loc.getLatitude(), (float) loc.getLongitude(),
                            activity.prefLoader.getSearchRadius(), category, activity.page,
                            activity.prefLoader.getSearchPhrase());
        } else {
            updateListNeeds(activity.prefLoader.getMapLatitude(),
                            activity.prefLoader.getMapLongitude(),
                            activity.prefLoader.getSearchRadius(), category, activity.page,
                            activity.prefLoader.getSearchPhrase());
        }
    }

    /**
     * listener for the server response when trying to search for needs
     */
    private RequestTask.OnRequestObtainedListener resultListListener = new RequestTask.OnRequestObtainedListener() {
        @Override
        public void onRequestObtained(String response) {
            // Page 1 starts a new list; any later page is appended to the items already held.
            if (activity.page == 1) {
                activity.items = new ArrayList<MarkerItem>();
            }
            try {
                JSONObject loginObject = new JSONObject(response);
                String error_code = loginObject.optString("error_code");
                // The status is compared ignoring case; any other value goes to the error branch,
                // and no items are added.
                if (error_code.equalsIgnoreCase("OK")) {
                    JSONArray dataArray = loginObject.optJSONArray("data");
                    if (dataArray != null) {
                        SimpleDateFormat formatter = new SimpleDateFormat(formatString, Locale.getDefault());
                        Location loc = activity.getLastLocation();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject markerObject = dataArray.optJSONObject(i);
                            if (markerObject != null) {
                                double longitude = markerObject.optDouble("lg", 0.0);
                                double latitude = markerObject.optDouble("lt", 0.0);
                                String name = markerObject.optString("name", "");
                                String description = markerObject.optString("description", "");
                                String needId = markerObject.optString("id", "");
                                // The same id is read twice: as a String for the item, and as an
                                // int for the selected-need lookup in preferences.
                                int needIntId = markerObject.optInt("id");
                                String ownerId = markerObject.optString("owner_id", "");
                                String categoryId = markerObject.optString("category_id", "");
                                int needType = markerObject.optInt("give", 1);
                                int payment = markerObject.optInt("payment", 1);
                                String dateCreate = markerObject.optString("date_create", "");
                                String dateDestroy = VolunteerApp.isNullJSONString(markerObject, "date_destroy");

                                // The row photo comes from a static map keyed by category id, not
                                // from the need itself.
                                String photo = MainActivity.mCategoriesPhotos.get(categoryId);
                                MarkerItem item = new MarkerItem(latitude, longitude, name, description, needId, ownerId,
                                                categoryId, photo, needType, payment, dateCreate, dateDestroy);

                                if (loc != null) {
                                    Location locationMarker = new Location("marker Point");
                                    locationMarker.setLatitude(item.getLatitude());
                                    locationMarker.setLongitude(item.getLongitude());
                                    // distanceTo returns meters, so dividing gives kilometers:
                                    // 2500 m becomes 2.5. Without a location fix, the item keeps
                                    // the distance MarkerItem starts with.
                                    item.setDistance(loc.distanceTo(locationMarker) / 1000.0);
                                }
                                // update marker status
                                if (activity.prefLoader.isNeedSelected(needIntId)) {
                                    item.setStatus(SELECTED_STATE);
                                } else {
                                    try {
                                        long timeDate = formatter.parse(dateCreate).getTime();
                                        // Created after the previous response was stamped means
                                        // NEW_STATE; each response restamps the update time, so an
                                        // item is marked new only until the next fetch.
                                        if (timeDate > activity.prefLoader.getUpdateTime()) {
                                            item.setStatus(NEW_STATE);
                                        } else {
                                            item.setStatus(DEFAULT_STATE);
                                        }
                                    } catch (Exception ex) {
                                        Log.e(TAG, Log.getStackTraceString(ex));
                                        item.setStatus(DEFAULT_STATE);
                                    }
                                }
                                activity.items.add(item);
                            }
                        }
                    }
                } else {
                    String error_text = "" + loginObject.optString("error_text");
                    // If the error text matches the permissions error string, the user is logged
                    // out; other errors are only logged.
                    if (error_text.equalsIgnoreCase(getActivity().getString(R.string.permissions_error))) {
                        activity.logout();
                    }
                    Log.e(TAG, "" + loginObject.optString("error_text"));
                }
            } catch (Exception ex) {
                Log.e(TAG, Log.getStackTraceString(ex));
            }
            // The time is stamped and updateInfo runs even after an error or a parse failure, so
            // the spinner and loadingMore are always reset.
            activity.prefLoader.setUpdateTime(System.currentTimeMillis());
            updateInfo(activity.items);
        };
    };

    /**
     * Reads msg.arg1 directly as an index into activity.items, with none of the one-row shift that
     * onItemClick applies.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SHOW_INFO:
                int position = msg.arg1;
                activity.currentListPosition = position;
                MarkerItem item = activity.items.get(position);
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

                break;

            default:
                break;
            }
            // Hands every message to the base Handler after the switch, including SHOW_INFO.
            super.handleMessage(msg);
        }
    };

}
