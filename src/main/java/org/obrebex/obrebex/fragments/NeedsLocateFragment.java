/*
 * Builds a search-filter screen around an expandable list of categories and subcategories. The
 * list header holds a collapse toggle and a tri-state select-all checkbox. The list footer holds a
 * need-type spinner, a search phrase box and two checkboxes, and each footer control writes its
 * value to PreferencesLoader as soon as it changes. Ticked subcategory ids live in the activity's
 * categoriesSet, which is seeded from stored preferences when the view is built. onResume requests
 * fresh categories, and a Handler given to each expandable adapter redraws the header checkbox
 * when it receives UPDATE_DATA.
 */
package org.obrebex.obrebex.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.obrebex.obrebex.MainActivity;
import org.obrebex.obrebex.R;
import org.obrebex.obrebex.adapters.CategoriesExpandableAdapter;
import org.obrebex.obrebex.adapters.CategoriesSpinnerAdapter;
import org.obrebex.obrebex.adapters.CategoryItem;
import org.obrebex.obrebex.adapters.TypesSpinnerAdapter;
import org.obrebex.obrebex.app.PreferencesLoader;
import org.obrebex.obrebex.tasks.RequestTask;

public class NeedsLocateFragment extends BaseFragment
        implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    private String TAG = this.getClass().getSimpleName();
    PreferencesLoader prefLoader;
    Spinner spinnerNeedType;
    CategoriesExpandableAdapter expandableAdapter;
    TypesSpinnerAdapter typesAdapter;
    EditText etPinpoint;
    ExpandableListView elvMain;
    ImageView ivHideIcon, ivCategorySelected, ivPinpoint, ivOtherCountries;
    CheckBox cbMonetaryRelations, cbOtherCountries;
    TextView tvOtherCountries;
    LinearLayout llAllCategories;
    boolean collapsible;
    /**
     * Set false whenever a new subcategory list is installed, so the next subcategory selection
     * callback is treated as setup rather than as a user pick.
     */
    boolean isSubcategoryReady = false;
    final Set<Long> selected = new HashSet<>();
    /**
     * Message code that handler reacts to; messages with any other what value only reach the base
     * handleMessage.
     */
    private static final int UPDATE_DATA = 100;
    /**
     * True while the category list is collapsed; updateHeader then gives the adapter the empty
     * lists below instead of the real categories.
     */
    private boolean isHide = true;
    /**
     * Data for the collapsed adapter, so that only the header and footer rows remain in the list.
     */
    ArrayList<CategoryItem> emptyCategories = new ArrayList<>();
    ArrayList<ArrayList<CategoryItem>> emptySubCategories = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.activity_needs_locate, null, false);
        prefLoader = PreferencesLoader.setInstance(activity);
        initTitleBar();
        initUi(rootView);
        View footer = inflater.inflate(R.layout.footer_search, null);
        View header = inflater.inflate(R.layout.header_search, null);
        initHeader(header);
        initFooter(footer);
        initGlobal(header, footer);
        updateHeader(isHide, true);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initTitleBar() {
        activity.ivTitleNeedLocate.setVisibility(View.GONE);
        activity.buttonTitleBarLeft.setVisibility(View.INVISIBLE);
        activity.buttonTitleBarRight.setVisibility(View.VISIBLE);
        activity.tvTitleBarTitle.setText(getString(R.string.needs_locator));
        activity.buttonTitleBarRight.setText(getString(R.string.find));
        activity.buttonTitleBarRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_white_right_next, 0);
        activity.buttonTitleBarRight.setCompoundDrawablePadding(8);
        activity.buttonTitleBarRight.setOnClickListener(this);
    }

    /**
     * Replaces the activity's categoriesSet with a fresh set holding each string of the stored
     * categories array, so each build of the view starts from the stored selection; a null array
     * leaves the set empty.
     */
    private void initUi(View v) {
        isHide = true;
        elvMain = (ExpandableListView) v.findViewById(R.id.elvMain);
        activity.categoriesSet = new HashSet<>();
        JSONArray jsonArray = activity.prefLoader.getCategoriesArray();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                activity.categoriesSet.add(jsonArray.optString(i));
            }
        }
    }

    private void initFooter(View v) {
        // The categories spinner adapter is rebuilt from the stored response before the footer
        // controls read their saved values.
        activity.updateCategories(prefLoader.getCategoriesResponse(), true);
        activity.categoriesAdapter = new CategoriesSpinnerAdapter(activity, activity.categories);
        Log.e(TAG, prefLoader.getCategoriesResponse());
        spinnerNeedType = (Spinner) v.findViewById(R.id.spinnerNeedType);
        ArrayList<String> typesList = new ArrayList<>();
        for (String str : getResources().getStringArray(R.array.need_type_extended)){
            typesList.add(str);
        }
        typesAdapter = new TypesSpinnerAdapter(activity, typesList);
        spinnerNeedType.setAdapter(typesAdapter);
        // The saved value is the raw spinner index (see onItemSelected), so it is restored only
        // while it still fits the array; a larger stored value keeps the default selection.
        if (prefLoader.getSearchGive() < typesList.size()){
            spinnerNeedType.setSelection(prefLoader.getSearchGive());
        }
        spinnerNeedType.setOnItemSelectedListener(this);
        etPinpoint = (EditText) v.findViewById(R.id.etPinpoint);
        etPinpoint.setText(prefLoader.getSearchPhrase());
        etPinpoint.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including the clear done by ivPinpoint, saves the trimmed phrase at
                // once; for example "  shoes " is stored as "shoes".
                prefLoader.setSearchPhrase(etPinpoint.getText().toString().trim());
            }
        });
        ivPinpoint = (ImageView) v.findViewById(R.id.ivPinpoint);
        ivPinpoint.setOnClickListener(this);
        cbMonetaryRelations = (CheckBox) v.findViewById(R.id.cbMonetaryRelations);
        // Payment preference "0" means the box is ticked and any other value leaves it clear,
        // matching onClick, which writes "0" or "1".
        if (activity.prefLoader.getSearchPayment().equalsIgnoreCase("0")) cbMonetaryRelations.setChecked(true);
        else cbMonetaryRelations.setChecked(false);
        cbMonetaryRelations.setOnClickListener(this);
        cbOtherCountries = (CheckBox) v.findViewById(R.id.cbOtherCountries);
        tvOtherCountries = (TextView) v.findViewById(R.id.tvOtherCountries);
        ivOtherCountries = (ImageView) v.findViewById(R.id.ivOtherCountries);
        // The box shows the inverse of the search-country flag: ticked means the flag is false.
        cbOtherCountries.setChecked(!activity.prefLoader.isSearchCountry());
        cbOtherCountries.setOnClickListener(this);
        Bundle args = getArguments();
        // When the fragment was opened with isFromMap set, the other-countries checkbox, label and
        // icon are hidden, and the stored flag is left as it is.
        if (args != null && args.getBoolean("isFromMap", false)) {
            cbOtherCountries.setVisibility(View.GONE);
            tvOtherCountries.setVisibility(View.GONE);
            ivOtherCountries.setVisibility(View.GONE);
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
        elvMain.addFooterView(footer);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        position--;
        switch (parent.getId()) {
            case R.id.spinnerNeedType:
                // Adding one back stores the raw spinner index, e.g. index 2 gives position 1 and
                // stores 2, which initFooter passes straight to setSelection.
                activity.prefLoader.setSearchGive(position + 1);
                break;
            case R.id.spinnerCategory:
                if (position >= 0) {
                    // Stored positions are spinner indexes (position + 1), so oldPosition - 1 is
                    // comparable with position. A different category resets the saved subcategory
                    // to index 1; e.g. stored 3 with new index 4 gives 2 != 3, so it resets.
                    int oldPosition = prefLoader.getCategoryPosition();
                    if (((oldPosition - 1) != position)) {
                        prefLoader.setSubcategoryPosition(1);
                    }
                    prefLoader.setCategoryPosition(position + 1);
                    prefLoader.setSearchCategory(activity.categories.get(position).getId());
                    // The subcategory list at the same index becomes the subcategory spinner data,
                    // and isSubcategoryReady is cleared so the next subcategory callback does not
                    // overwrite the category id just saved.
                    activity.spinnerSubcategories = activity.subCategories.get(position);
                    activity.subcategoriesAdapter = new CategoriesSpinnerAdapter(activity, activity.spinnerSubcategories);
                    isSubcategoryReady = false;
                } else {
                    // Index 0 was chosen, so the subcategory spinner gets an empty list with a
                    // hint showing the first category's photo.
                    activity.subcategoriesAdapter = new CategoriesSpinnerAdapter(activity, new ArrayList<CategoryItem>());
                    activity.subcategoriesAdapter.setHint("", activity.categories.get(0).getPhoto());
                }
                break;
            case R.id.spinnerSubcategory:
                if (position >= 0) {
                    // The first callback after isSubcategoryReady is reset is skipped, so only a later pick
                    // overwrites the category id set above.
                    if (isSubcategoryReady) {
                        if (activity.spinnerSubcategories.size() > 0) {
                            prefLoader.setSubcategoryPosition(position + 1);
                            prefLoader.setSearchCategory(activity.spinnerSubcategories.get(position).getId());
                        }
                    } else {
                        isSubcategoryReady = true;
                    }
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onResume() {
        // Each resume asks for the full category list again; the reply arrives in
        // categoriesListener.
        super.onResume();
        activity.baseRequests.receiveAllCategories(categoriesListener);
        activity.showMainTabs();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivPinpoint:
                // Clearing the text fires afterTextChanged, which stores an empty search phrase.
                etPinpoint.setText("");
                break;
            case R.id.cbMonetaryRelations:
                if (cbMonetaryRelations.isChecked()) activity.prefLoader.setSearchPayment("0");
                else activity.prefLoader.setSearchPayment("1");
                break;
            case R.id.cbOtherCountries:
                // Stored as the inverse of the tick, matching how initFooter reads it back.
                activity.prefLoader.setSearchCountry(!cbOtherCountries.isChecked());
                break;
            case R.id.llAllCategories:
                isHide = !isHide;
                updateHeader(isHide, true);
                break;
            case R.id.ivCategorySelected:

                // Select-all toggle over every subcategory id. If all ids are already in
                // categoriesSet, the set is emptied; otherwise every id is added, e.g. 2 of 5
                // ticked becomes all 5. With no subcategories both counts are 0 and the set is
                // cleared.
                int selectedCount = 0;
                int totalCount = 0;
                for (ArrayList<CategoryItem> childItem : activity.subCategories) {
                    for (CategoryItem child : childItem) {
                        if (activity.categoriesSet.contains(child.getId())) {
                            selectedCount++;
                        }
                        totalCount++;
                    }
                }

                if (totalCount == selectedCount) {
                    activity.categoriesSet.clear();
                } else {
                    for (ArrayList<CategoryItem> childItem : activity.subCategories) {
                        for (CategoryItem child : childItem) {
                            activity.categoriesSet.add(child.getId());
                        }
                    }
                }
                // Only the list rows are redrawn here; the header icon is drawn by updateHeader.
                expandableAdapter.notifyDataSetChanged();
                break;
            case R.id.buttonTitleBarRight:
                MainActivity.hideKeyboard(activity);
                // The title-bar find button only leaves the screen and saves nothing itself; the
                // footer listeners have already written their values to preferences.
                activity.onBackPressed();
                break;
        }
    }

    /**
     * When isAdapterChanged is true, a new adapter is built on either the empty lists (collapsed,
     * right arrow) or the activity's categories (expanded, down arrow), each given categoriesSet
     * and the handler. The header checkbox is then always redrawn from the tick count: all ticked
     * shows on, none shows off, and anything else shows partly (e.g. 2 of 5). With no
     * subcategories both counts are 0, and the on icon wins because its test comes first.
     */
    private void updateHeader(boolean isHide, boolean isAdapterChanged) {
        if (isAdapterChanged) {
            if (isHide) {
                expandableAdapter = new CategoriesExpandableAdapter(getActivity(), emptyCategories, emptySubCategories, activity.categoriesSet);
                expandableAdapter.setHandler(handler);
                elvMain.setAdapter(expandableAdapter);
                ivHideIcon.setImageResource(R.drawable.ic_mark_right);
            } else {
                expandableAdapter = new CategoriesExpandableAdapter(getActivity(), activity.categories, activity.subCategories, activity.categoriesSet);
                expandableAdapter.setHandler(handler);
                elvMain.setAdapter(expandableAdapter);
                ivHideIcon.setImageResource(R.drawable.ic_mark_down);
            }
        }
        int selectedCount = 0;
        int totalCount = 0;
        for (ArrayList<CategoryItem> childItem : activity.subCategories) {
            for (CategoryItem child : childItem) {
                if (activity.categoriesSet.contains(child.getId())) {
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
     * Handles the category request reply. An error_code of OK, in any case, stores the raw
     * response; otherwise an error_text equal to the permissions_error string logs the user out.
     * Unparsable JSON is logged and changes nothing. Only after a stored success are the
     * activity's categories and spinner adapter rebuilt and the subcategory skip flag reset.
     */
    private RequestTask.OnRequestObtainedListener categoriesListener = new RequestTask.OnRequestObtainedListener() {
        @Override
        public void onRequestObtained(String response) {
            boolean isCategoriesReceived = false;
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(response);
                if (jsonObject.optString("error_code").equalsIgnoreCase("OK")) {
                    prefLoader.setCategoriesResponse(response);
                    isCategoriesReceived = true;
                } else {
                    String errorText = jsonObject.optString("error_text") + "";
                    if (errorText.equalsIgnoreCase(getActivity().getString(R.string.permissions_error))) {
                        activity.logout();
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, Log.getStackTraceString(ex));
            }
            if (isCategoriesReceived) {
                activity.updateCategories(prefLoader.getCategoriesResponse(), true);
                activity.categoriesAdapter = new CategoriesSpinnerAdapter(activity, activity.categories);
                isSubcategoryReady = false;
            }
        }
    };

    /**
     * On UPDATE_DATA only the header checkbox icon is recounted; the current adapter and its
     * collapsed or expanded state are kept.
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
