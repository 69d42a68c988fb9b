/*
 * Lets the user tick subcategories into the activity's pushSet, using the same collapsible
 * expandable list and tri-state header checkbox as the search screen, but with a
 * PushExpandableAdapter and no footer. onCreateView seeds pushSet from the stored push categories
 * array, wires the header, then calls updateHeader, which builds the adapter and draws the header
 * icon. Header clicks either switch between empty and full category lists or tick or clear every
 * subcategory. A Handler given to each adapter redraws the icon on UPDATE_DATA.
 */
package org.obrebex.obrebex.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.obrebex.obrebex.R;
import org.obrebex.obrebex.adapters.CategoryItem;
import org.obrebex.obrebex.adapters.PushExpandableAdapter;
import org.obrebex.obrebex.app.PreferencesLoader;

public class SelectCategoriesFragment extends BaseFragment
        implements View.OnClickListener {

    private String TAG = SelectCategoriesFragment.class.getSimpleName();
    PreferencesLoader prefLoader;
    PushExpandableAdapter expandableAdapter;
    ExpandableListView elvMain;
    ImageView ivHideIcon, ivCategorySelected;
    LinearLayout llAllCategories;
    ArrayList<CategoryItem> emptyCategories = new ArrayList<>();
    ArrayList<ArrayList<CategoryItem>> emptySubCategories = new ArrayList<>();
    boolean isHide = true;
    private static final int UPDATE_DATA = 100;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // initUi sets elvMain and initHeader finds the header views before initGlobal and
        // updateHeader use them; the header is added before the first setAdapter call.
        prefLoader = PreferencesLoader.setInstance(activity);
        View rootView = inflater.inflate(R.layout.fragment_select_categories, null, false);
        initTitleBar();
        initUi(rootView);
        View header = inflater.inflate(R.layout.header_search, null);
        initHeader(header);
        // No footer is passed, and initGlobal adds none.
        initGlobal(header, null);
        updateHeader(isHide, true);
        return rootView;
    }

    private void initTitleBar() {
        activity.ivTitleNeedLocate.setVisibility(View.GONE);
        activity.buttonTitleBarLeft.setVisibility(View.GONE);
        activity.buttonTitleBarRight.setVisibility(View.GONE);
        activity.tvTitleBarTitle.setText(getString(R.string.settings));
        activity.buttonTitleBarRight.setVisibility(View.GONE);
    }

    /**
     * Replaces pushSet with a new set of the stored push category strings each time the view is
     * built; a null array leaves it empty.
     */
    private void initUi(View v) {
        isHide = true;
        elvMain = (ExpandableListView) v.findViewById(R.id.elvMain);
        activity.pushSet = new HashSet<>();
        JSONArray jsonArray = activity.prefLoader.getPushCategoriesArray();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                activity.pushSet.add(jsonArray.optString(i));
            }
        }
    }

    private void initHeader(View v) {
        ivHideIcon = (ImageView) v.findViewById(R.id.ivHideIcon);
        ivCategorySelected = (ImageView) v.findViewById(R.id.ivCategorySelected);
        ivCategorySelected.setOnClickListener(this);
        llAllCategories = (LinearLayout) v.findViewById(R.id.llAllCategories);
        llAllCategories.setOnClickListener(this);
    }

    private void initGlobal(View header, View footer) {
        elvMain.setGroupIndicator(null);
        elvMain.setDivider(null);
        elvMain.addHeaderView(header);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llAllCategories:
                isHide = !isHide;
                updateHeader(isHide, true);
                break;
            case R.id.ivCategorySelected:
                // If every subcategory id is already in pushSet the set is cleared; otherwise all
                // ids are added, e.g. 0 of 4 ticked becomes 4. With no subcategories both counts
                // are 0 and the set is cleared.
                int selectedCount = 0;
                int totalCount = 0;
                for (ArrayList<CategoryItem> childItem : activity.subCategories) {
                    for (CategoryItem child : childItem) {
                        if (activity.pushSet.contains(child.getId())) {
                            selectedCount++;
                        }
                        totalCount++;
                    }
                }

                if (totalCount == selectedCount) {
                    activity.pushSet.clear();
                } else {
                    for (ArrayList<CategoryItem> childItem : activity.subCategories) {
                        for (CategoryItem child : childItem) {
                            activity.pushSet.add(child.getId());
                        }
                    }
                }

                expandableAdapter.notifyDataSetChanged();

                break;
        }
    }

    /**
     * Rebuilds the adapter only when isAdapterChanged is true: on the empty lists when collapsed,
     * and on the activity's categories when expanded. It then sets the header icon from the tick
     * count: all ticked shows on, none shows off, and anything else shows partly. With no
     * subcategories the count is 0 of 0, which shows on.
     */
    private void updateHeader(boolean isHide, boolean isAdapterChanged) {
        if (isAdapterChanged) {
            if (isHide) {
                expandableAdapter = new PushExpandableAdapter(getActivity(), emptyCategories, emptySubCategories, activity.pushSet);
                expandableAdapter.setHandler(handler);
                elvMain.setAdapter(expandableAdapter);
                ivHideIcon.setImageResource(R.drawable.ic_mark_right);
            } else {
                expandableAdapter = new PushExpandableAdapter(getActivity(), activity.categories, activity.subCategories, activity.pushSet);
                expandableAdapter.setHandler(handler);
                elvMain.setAdapter(expandableAdapter);
                ivHideIcon.setImageResource(R.drawable.ic_mark_down);
            }
        }
        int selectedCount = 0;
        int totalCount = 0;
        for (ArrayList<CategoryItem> childItem : activity.subCategories) {
            for (CategoryItem child : childItem) {
                if (activity.pushSet.contains(child.getId())) {
                    selectedCount++;
                }
                totalCount++;
            }
        }

        if (totalCount == selectedCount) {
            ivCategorySelected.setImageResource(R.drawable.cb_gallery_on);
        } else if (selectedCount == 0) {
            ivCategorySelected.setImageResource(R.drawable.cb_gallery_off);
        } else {
            ivCategorySelected.setImageResource(R.drawable.cb_gallery_partly);
        }

    }


    /**
     * On UPDATE_DATA the header icon is recounted without replacing the adapter; other message
     * codes only reach the base handleMessage.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_DATA:
                    updateHeader(isHide, false);
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
