/*
 * Runs the form screen for creating or editing a need: a name with a length counter, details,
 * category and subcategory spinners, a give/need type, a payment checkbox, a posting duration, a
 * photo strip and a small map that can open a full-screen map. onCreateView reads the isEdit and
 * needId arguments and then sets up the activity's shared title bar, the form views and the small
 * map child fragment. In edit mode the stored need is fetched and getOneNeedListener fills the
 * form. Publishing sends a create or update request; on success the handler waits a second,
 * uploads every stored photo whose id is 0 and closes the screen. The current selections are kept
 * in string fields and sent as they stand, and photos are kept in activity.prefLoader, which this
 * fragment clears when it builds its views and again after an upload.
 */
package org.obrebex.obrebex.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.meetme.android.horizontallistview.HorizontalListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.obrebex.obrebex.MainActivity;
import org.obrebex.obrebex.PhotoInfoActivity;
import org.obrebex.obrebex.R;
import org.obrebex.obrebex.adapters.CategoriesSpinnerAdapter;
import org.obrebex.obrebex.adapters.CategoryItem;
import org.obrebex.obrebex.adapters.GallerySimpleAdapter;
import org.obrebex.obrebex.adapters.NeedItem;
import org.obrebex.obrebex.adapters.PhotoItem;
import org.obrebex.obrebex.adapters.TypesSpinnerAdapter;
import org.obrebex.obrebex.app.MyHttpHelper;
import org.obrebex.obrebex.app.VolunteerApp;
import org.obrebex.obrebex.dialogs.ImageDialogFragment;
import org.obrebex.obrebex.dialogs.ListDialogFragment;
import org.obrebex.obrebex.dialogs.UpdateCountDialogFragment;
import org.obrebex.obrebex.dialogs.YesNoDialogFragment;
import org.obrebex.obrebex.tasks.RequestTask;
import org.obrebex.obrebex.views.CustomEditText;

/**
 * Acts as the click, item-click and item-selected listener for its own views and also for the
 * activity's title bar buttons, tvPublish and tvDelete, so onClick and onItemSelected dispatch on
 * the view id.
 */
public class MyNeedFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, View.OnTouchListener, AdapterView.OnItemSelectedListener {
    /**
     * what value of the Message that handler uses to start the photo upload; SEND_DELAY is the
     * wait in milliseconds between a successful create or update response and that upload.
     */
    private static final int SEND_PHOTO = 100;
    private static final long SEND_DELAY = 1000;

    private final static String TAG = MyNeedFragment.class.getSimpleName();
    /**
     * Pattern used both to format the date_destroy value that is sent and to parse the one that is
     * received; Z writes a numeric offset such as +0200.
     */
    private static final String formatString = "yyyy-MM-dd'T'HH:mm:ssZ";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before it is widened to long;
     * daysCount * MILLISECONDS_IN_DAY is then computed as a long.
     */
    private static final long MILLISECONDS_IN_DAY = 1000 * 60 * 60 * 24;

    /**
     * Id of the need that photos are attached to. requestNeedListener sets it: to currentNeedId
     * after an update, or to the id the server returns after a create. It is static, so every
     * instance of this fragment shares it.
     */
    private static String needId = "";

    CheckBox cbMonetaryRelations;
    CustomEditText etDetails;
    CustomEditText etSpecificNeeds;
    FragmentTransaction fTrans;
    FrameLayout flDeleteRed ;
    RelativeLayout flFragment;
    NeedMapFragment fullMapFragment;
    HorizontalListView hlvGallery;
    ImageView ivAttachPhoto;
    LatLng latLngFragments;
    LinearLayout llListHolder;
    ListView lvMain;
    NeedMapFragment mapFragment;
    GallerySimpleAdapter photoAdapter;
    Spinner spinnerCategory;
    Spinner spinnerNeedType;
    Spinner spinnerSubcategory;
    File tmpIcon;
    TextView tvPlace;
    TextView tvPostingTime;
    TextView tvSpecificNeeds;
    TypesSpinnerAdapter typesAdapter;
    UpdateCountDialogFragment updateDialog;
    Uri uriSavedImage;

    /**
     * Holds the id of the chosen subcategory and is sent as the need's category. It is reset to
     * empty whenever a top-level category is chosen, and publishNeed refuses to send while it is
     * empty.
     */
    String currentCategoryId = "";
    String currentNeedId = "";
    /**
     * "1" or "2", set from need type spinner position 0 or 1, or from the loaded need's give
     * value.
     */
    String currentGive = "1";
    /**
     * "1" while cbMonetaryRelations is unchecked and "2" while it is checked.
     */
    String currentPayment = "1";
    /**
     * Subcategory position waiting to be applied: the category branch of onItemSelected selects it
     * after rebuilding the subcategory adapter, then resets it to 0.
     */
    int currentSubcategoryPos = 0;

    ArrayList<NeedItem> needItems = new ArrayList<NeedItem>();

    boolean isKeyboardHidden = true;
    boolean isEdit = false;
    /**
     * True while the full-screen map is open. While it is set, the right title button and back
     * close the map instead of publishing or leaving.
     */
    boolean fullMap = false;

    String rightButtonTitle = "";

    /**
     * Location passed to the small map when it is created, which happens before any loaded need
     * arrives, so the first map starts at 0,0. getOneNeedListener later overwrites these values
     * and moves the map marker.
     */
    double latValue = 0.0;
    double lonValue = 0.0;

    /**
     * Labels from the need_type resource array. Position 0 maps to give "1" and position 1 to give
     * "2".
     */
    ArrayList<String> typesList = new ArrayList<String>();
    
    /**
     * Posting duration in days. It starts at 1 and is changed by the duration dialog or by the
     * loaded need; publishNeed turns it into date_destroy.
     */
    int daysCount = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_my_need, null);

        // The arguments Bundle must be present. isEdit has to be read before initTitleBar and
        // initUi, because both of them branch on it. needId can be absent, which leaves
        // currentNeedId null.
        isEdit = getArguments().getBoolean("isEdit");
        currentNeedId = getArguments().getString("needId");

        // initUi may start the load request for the existing need, and initGlobal adds the small
        // map afterwards, so the map fragment is created before any response can supply
        // coordinates.
        initTitleBar();
        initUi(v);
        initGlobal();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
       
        // The listener runs on every layout pass. The text fields and the subcategory spinner are
        // kept at least as tall as the measured category spinner; setMinHeight asks for another
        // layout pass, so it is called only when the height changed.
        spinnerCategory.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
            @Override
            public void onGlobalLayout() {
                if (etSpecificNeeds.getMinHeight() != spinnerCategory.getHeight()) {
                    etSpecificNeeds.setMinHeight(spinnerCategory.getHeight());
                    etDetails.setMinHeight(spinnerCategory.getHeight());
                }
                // Copies the category spinner's layout height parameter to the subcategory spinner
                // on every pass, so the two spinners keep the same height setting.
                spinnerSubcategory.getLayoutParams().height = spinnerCategory.getLayoutParams().height;
            }
        });
    }

    /**
     * Reconfigures the activity's shared title bar for this screen and makes this fragment the
     * click listener for its buttons. The right button and tvPublish read "update" in edit mode
     * and "publish" otherwise. tvDelete gets a listener only in edit mode.
     */
    private void initTitleBar() {
        activity.ivTitleNeedLocate.setVisibility(View.GONE);
        activity.buttonTitleBarLeft.setVisibility(View.VISIBLE);
        activity.buttonTitleBarRight.setVisibility(View.VISIBLE);

        activity.buttonTitleBarLeft.setOnClickListener(this);
        activity.buttonTitleBarRight.setOnClickListener(this);
        if (isEdit) {
            activity.tvTitleBarTitle.setText(getString(R.string.edit_need));
            activity.tvDelete.setOnClickListener(this);
            activity.tvPublish.setText(activity.getText(R.string.update_info));
            activity.buttonTitleBarRight.setText(getString(R.string.update_info));
        } else {
            activity.tvTitleBarTitle.setText(getString(R.string.add_need));
            activity.tvPublish.setText(activity.getText(R.string.publish));
            activity.buttonTitleBarRight.setText(getString(R.string.publish));
        }
        activity.tvPublish.setOnClickListener(this);
        
        // One duration dialog is created per screen and reused on every tap of tvPostingTime. Its
        // callback stores the chosen count and rewrites the duration label.
        updateDialog = new UpdateCountDialogFragment();
        updateDialog.setListener(new UpdateCountDialogFragment.UpdateCountListener() {
            
            @Override
            public void updateCount(int count) {
                daysCount = count;
                setDaysInfo(daysCount);
            }
        });
    }

    private void initUi(View v) {
        // Stored photos are cleared so the strip starts empty; in edit mode the server's images
        // are added back when the need loads.
        activity.prefLoader.clearPhotos();
        hlvGallery = (HorizontalListView) v.findViewById(R.id.hlvGallery);
        hlvGallery.setOnItemClickListener(this);
        
        flDeleteRed = (FrameLayout) v.findViewById(R.id.flDeleteRed);

        int displayWidth = activity.prefLoader.getDisplayWidth();
        // The strip is a quarter of the display width high, and photoAdapter gets the same size
        // for its items; on a 1080 px wide display that is 270 px.
        hlvGallery.getLayoutParams().height = displayWidth / 4;
        hlvGallery.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        photoAdapter = new GallerySimpleAdapter(activity,
                activity.prefLoader.getPhotoArray(), displayWidth / 4, 1);
        hlvGallery.setAdapter(photoAdapter);

        tvPlace = (TextView) v.findViewById(R.id.tvPlace);
        etSpecificNeeds = (CustomEditText) v.findViewById(R.id.etSpecificNeeds);
        etDetails = (CustomEditText) v.findViewById(R.id.etDetails);

        spinnerCategory = (Spinner) v.findViewById(R.id.spinnerCategory);
        spinnerCategory.setOnItemSelectedListener(this);
        spinnerSubcategory = (Spinner) v.findViewById(R.id.spinnerSubcategory);
        spinnerSubcategory.setOnItemSelectedListener(this);
        spinnerNeedType = (Spinner) v.findViewById(R.id.spinnerNeedType);
        spinnerNeedType.setOnItemSelectedListener(this);
        tvPostingTime = (TextView) v.findViewById(R.id.tvPostingTime);
        tvPostingTime.setOnClickListener(this);
        
        for (String str : getResources().getStringArray(R.array.need_type)) {
            typesList.add(str);
        }
        typesAdapter = new TypesSpinnerAdapter(activity, typesList);
        spinnerNeedType.setAdapter(typesAdapter);

        ivAttachPhoto = (ImageView) v.findViewById(R.id.ivAttachPhoto);
        ivAttachPhoto.setOnClickListener(this);

        // The map block is a quarter of the display height, for example 480 px on a 1920 px
        // display. One LayoutParams object is given to both flFragment and llListHolder, so the
        // two get the same size, and hideMap restores exactly this size.
        int mapHeight = activity.prefLoader.getDisplayHeight() * 1 / 4;
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, mapHeight);
        flFragment = (RelativeLayout) v.findViewById(R.id.flFragment);
        flFragment.setLayoutParams(rlParams);
        llListHolder = (LinearLayout) v.findViewById(R.id.llListHolder);
        llListHolder.setOnClickListener(this);
        llListHolder.setLayoutParams(rlParams);

        // A new categories adapter is made over activity.categories, and the cached categories
        // response is applied before the adapter is set on the category spinner.
        activity.categoriesAdapter = new CategoriesSpinnerAdapter(activity, activity.categories);
        activity.updateCategories(activity.prefLoader.getCategoriesResponse(),
                false);
        spinnerCategory.setAdapter(activity.categoriesAdapter);

        // Pressing back while the keyboard is up shows the map block and the place label again.
        CustomEditText.OnKeyPreImeListener etListener = new CustomEditText.OnKeyPreImeListener() {

            @Override
            public void keyBackPressed() {
                flFragment.setVisibility(View.VISIBLE);
                llListHolder.setVisibility(View.VISIBLE);
                tvPlace.setVisibility(View.VISIBLE);
            }
        };
        // Hides the map block on any focus change, whether the field gains or loses focus, because
        // hasFocus is ignored.
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                flFragment.setVisibility(View.GONE);
                llListHolder.setVisibility(View.GONE);
                tvPlace.setVisibility(View.GONE);
            }
        };
        etSpecificNeeds.setOnKeyPreImeListener(etListener);
        etDetails.setOnKeyPreImeListener(etListener);
        etSpecificNeeds.setOnClickListener(this);
        etDetails.setOnClickListener(this);
        etSpecificNeeds.setOnFocusChangeListener(focusListener);
        etDetails.setOnFocusChangeListener(focusListener);

        tvSpecificNeeds = (TextView) v.findViewById(R.id.tvSpecificNeeds);
        // Keeps the counter label in step with the name field, as length/max; 12 typed characters
        // show "12/" followed by the max_length resource integer.
        etSpecificNeeds.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvSpecificNeeds.setText(String.valueOf(s.length()) + "/"
                        + activity.getResources().getInteger(R.integer.max_length));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Edit mode only: fetches the existing need. getOneNeedListener then fills the fields,
        // spinners, map position, duration and photos.
        if (isEdit) {
            activity.baseRequests.receiveOneNeed(currentNeedId, getOneNeedListener);
        }

        cbMonetaryRelations = (CheckBox) v.findViewById(R.id.cbMonetaryRelations);
        cbMonetaryRelations.setOnClickListener(this);
        // Shows the default one-day duration before any dialog or loaded need changes it.
        setDaysInfo(daysCount);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this screen as MY_NEED with the activity, which onBackPressed and
        // needVolontersListener use as the back stack entry name.
        activity.setFragmentName(VolunteerApp.FragmentName.MY_NEED);
        activity.hideAllTabs();

        // Delete is offered only when editing. INVISIBLE, unlike GONE, keeps the view's space in
        // the title bar.
        if (isEdit) {
            activity.tvDelete.setVisibility(View.VISIBLE);
        } else {
            activity.tvDelete.setVisibility(View.INVISIBLE);
        }
        // Rebinds the strip to the stored photos so that changes made while another screen was in
        // front, such as PhotoInfoActivity, show up here.
        photoAdapter.setItems(activity.prefLoader.getPhotoArray());
        photoAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initGlobal() {
        // The red delete badge is shown and clickable only when editing. Its click goes to the
        // same deleteWarning path as tvDelete.
        if (isEdit) {
            flDeleteRed.setVisibility(View.VISIBLE);
            flDeleteRed.setOnClickListener(this);
        } else {
            flDeleteRed.setVisibility(View.GONE);
        }
        // The small map is created once per fragment instance, with isFull false, and is put into
        // flFragment. When the child manager already holds a fragment with id R.id.map, the
        // transaction is dropped without being committed.
        if (mapFragment == null) {
            mapFragment = new NeedMapFragment();
            Bundle args = new Bundle();
            args.putBoolean("isNeedEdit", isEdit);
            args.putBoolean("isFull", false);
            args.putDouble("lat", latValue);
            args.putDouble("lon", lonValue);
            mapFragment.setArguments(args);
            fTrans = getChildFragmentManager().beginTransaction();
            if (getChildFragmentManager().findFragmentById(R.id.map) == null) {
                fTrans.replace(R.id.flFragment, mapFragment);
                fTrans.commit();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        switch (parent.getId()) {
            // position indexes the stored photo array that photoAdapter shows. The photo screen
            // gets the path, the photo id (0 for a local photo not yet uploaded, the server id for
            // a loaded one) and the need id.
            case R.id.hlvGallery: {
                // open the photo screen, where it can be deleted
                Intent intent = new Intent(activity, PhotoInfoActivity.class);
                intent.putExtra("isNeedDelete", true);
                intent.putExtra("imageUri",
                        (activity.prefLoader.getPhotoArray().get(position))
                                .getPath());
                intent.putExtra("needId", currentNeedId);
                intent.putExtra("imageId",
                        (activity.prefLoader.getPhotoArray().get(position))
                                .getId());
                activity.startActivity(intent);
                break;
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets every touch go on to normal handling.
        return false;
    }

    @Override
    public void onClick(View v) {
        // args and ft are created on every click but are used only by the dialog cases; other
        // cases leave ft uncommitted.
        Bundle args = new Bundle();
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        switch (v.getId()) {
            case R.id.tvPublish:
                publishNeed();
                break;
            case R.id.flDeleteRed:
            case R.id.tvDelete: {
                deleteWarning();
                MainActivity.hideKeyboard(activity);
                break;
            }
            // Tapping the map block opens the full map. fullMap switches the right title button to
            // "set", which later closes the map through hideMap.
            case R.id.llListHolder: {
                fullMap = true;
                activity.buttonTitleBarRight.setText(getString(R.string.set));
                
                fullMapFragment = new NeedMapFragment();
                // Each move on the full map is copied to the small map's marker and to the
                // activity's position. The activity call takes longitude first and latitude
                // second.
                fullMapFragment.setMapListener(new NeedMapFragment.MapListener() {

                    @Override
                    public void onChange(LatLng latLng) {
                        mapFragment.setNeedPositition(latLng.latitude, latLng.longitude);
                        activity.updatePosition((float) latLng.longitude, (float) latLng.latitude);
                    }
                });
                Bundle args1 = new Bundle();
                args1.putBoolean("isNeedEdit", isEdit);
                args1.putBoolean("isFull", true);
                // The full map starts from the activity's static coordinates, not from
                // latValue/lonValue. Those static values are also what publishNeed sends.
                args1.putDouble("lat", MainActivity.latitudeValue);
                args1.putDouble("lon", MainActivity.longitudeValue);
                fullMapFragment.setArguments(args1);

                fTrans = getChildFragmentManager().beginTransaction();
                if (getChildFragmentManager().findFragmentById(R.id.map) == null) {
                    // Guarded by the same R.id.map lookup as initGlobal; without a commit the full
                    // map is never shown, although fullMap is already true.
                    fTrans.replace(R.id.rlFullMap, fullMapFragment);
                    fTrans.commit();
                }
            }
                break;
            case R.id.cbMonetaryRelations: {
                if (cbMonetaryRelations.isChecked()) {
                    currentPayment = "2";
                } else {
                    currentPayment = "1";
                }
            }
                break;
            case R.id.tvPostingTime: {
                // The duration dialog is committed with state loss allowed, so a tap made after
                // the state is saved does not throw.
                ft.add(updateDialog, null);
                ft.commitAllowingStateLoss();
                break;
            }
            case R.id.etSpecificNeeds:
            case R.id.etDetails:
                // Tapping a text field hides the map block, as the focus listener does, for the
                // case where the field already has focus.
                flFragment.setVisibility(View.GONE);
                llListHolder.setVisibility(View.GONE);
                tvPlace.setVisibility(View.GONE);
                break;
            case R.id.ivAttachPhoto: {
                ListDialogFragment imageDialog = new ListDialogFragment();
                // Every choice first prepares a new file, named with the current millis and ending
                // in .png, in the needs folder under the app's external files directory. The path
                // is stored in prefLoader and kept in tmpIcon before the choice is handled.
                imageDialog.setListener(new ListDialogFragment.OnItemClickListener() {

                    @Override
                    public void confirmClick(int position) {
                        File folder = new File(activity.getExternalFilesDir(null) + "/needs");
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                        String filePath = folder.getAbsolutePath() + "/"
                                + System.currentTimeMillis() + ".png";
                        activity.prefLoader.setPhoto(filePath);
                        tmpIcon = new File(filePath);

                        switch (position) {
                            case 0:
                                // Camera: the capture app writes the image straight to tmpIcon
                                // through EXTRA_OUTPUT, and onActivityResult then only records it.
                                uriSavedImage = Uri.fromFile(tmpIcon);
                                Intent intent = new Intent(
                                        android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
                                startActivityForResult(intent, ImageDialogFragment.PHOTO_RESULT_CODE);
                                break;
                            case 1:
                                // Gallery: the picked image is copied into tmpIcon in
                                // onActivityResult. uriSavedImage still points at tmpIcon, so the
                                // strip shows the copy and not the original.
                                uriSavedImage = Uri.fromFile(tmpIcon);
                                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                i.setType("image/*");
                                i.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
                                i.putExtra("output", uriSavedImage);
                                startActivityForResult(i, ImageDialogFragment.GALLERY_RESULT_CODE);
                                break;
                            case 2:
                                // The third choice only clears the saved uri, so a later result
                                // would have no uri to record.
                                if (uriSavedImage != null) {
                                    uriSavedImage = null;
                                }
                                break;
                        }
                    }
                });
                args.putStringArray("elems", getResources().getStringArray(R.array.need_images));
                args.putString("title", getString(R.string.message_add_avatar));
                imageDialog.setArguments(args);

                ft.add(imageDialog, null);
                ft.commitAllowingStateLoss();
                break;
            }
            case R.id.buttonTitleBarLeft: {
                activity.onBackPressed();
                break;
            }
            case R.id.buttonTitleBarRight: {
                // The right title button means "set" while the full map is open and publish or
                // update otherwise.
                if (fullMap) {
                    hideMap();
                } else {
                    publishNeed();
                }
                break;
            }
        }
    }

    /**
     * Sends the form as a create request or, in edit mode, as an update request; both answers go
     * to requestNeedListener.
     */
    private void publishNeed() {
        String name = etSpecificNeeds.getText().toString().trim();
        String description = etDetails.getText().toString().trim();
        if (isEdit) {
            // A trimmed non-empty name and a chosen subcategory are required; an empty description
            // is allowed. Otherwise only a toast is shown.
            if (name.length() > 0 && currentCategoryId.length() != 0) {
                // date_destroy is now plus daysCount days; with daysCount 3 that is now plus
                // 259,200,000 ms, formatted in the default locale with formatString.
                Date date = new Date((System.currentTimeMillis() + daysCount * MILLISECONDS_IN_DAY));
                SimpleDateFormat formatter = new SimpleDateFormat(formatString, Locale.getDefault());
                String dateDestroyString = formatter.format(date);
                activity.baseRequests.updateNeed(name, description, currentCategoryId,
                        MainActivity.latitudeValue, MainActivity.longitudeValue, true, currentNeedId,
                        currentGive, currentPayment, dateDestroyString, requestNeedListener);
            } else {
                Toast.makeText(activity, R.string.error_empty_fields, Toast.LENGTH_LONG).show();
            }
        } else {
            // Same checks and date as the edit branch, without the need id.
            if (name.length() > 0 && currentCategoryId.length() != 0) {
                Date date = new Date((System.currentTimeMillis() + daysCount * MILLISECONDS_IN_DAY));
                SimpleDateFormat formatter = new SimpleDateFormat(formatString, Locale.getDefault());
                String dateDestroyString = formatter.format(date);
                activity.baseRequests.createNewNeed(name, description, currentCategoryId,
                        MainActivity.latitudeValue, MainActivity.longitudeValue, true, currentGive,
                        currentPayment, dateDestroyString, requestNeedListener);
            } else {
                Toast.makeText(activity, R.string.error_empty_fields, Toast.LENGTH_LONG).show();
            }
        }
        // Runs after both branches and after a failed check, so the keyboard always closes.
        MainActivity.hideKeyboard(activity);
    }

    public void onBackPressed() {
        // With the full map open, back only closes the map. Otherwise it pops the back stack up to
        // and including the entry named after the current fragment name.
        if (fullMap) {
            hideMap();
        } else {
            activity.getSupportFragmentManager().popBackStack(activity.getFragmentName().name(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Closes the full map and puts back the publish or update label, the quarter-height map block
     * and its click listener, so the next tap can reopen the full map.
     */
    public void hideMap() {
        if (fullMap) {
            fullMap = false;
            if (isEdit) {
                activity.buttonTitleBarRight.setText(getString(R.string.update_info));
            } else {
                activity.buttonTitleBarRight.setText(getString(R.string.publish));
            }

            int mapHeight = activity.prefLoader.getDisplayHeight() * 1 / 4;
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, mapHeight);
            flFragment.setLayoutParams(rlParams);
            llListHolder.setLayoutParams(rlParams);
            llListHolder.setOnTouchListener(null);
            llListHolder.setOnClickListener(this);
            llListHolder.setClickable(true);

            fTrans = getChildFragmentManager().beginTransaction();
            // fullMapFragment is removed only under the same R.id.map check that guarded adding
            // it.
            if (getChildFragmentManager().findFragmentById(R.id.map) == null) {
                fTrans.remove(fullMapFragment);
                fTrans.commit();
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        switch (parent.getId()) {
            case R.id.spinnerNeedType:
                // Positions other than 0 or 1 leave currentGive unchanged.
                switch (position) {
                    case 0:
                        currentGive = "1";
                        break;
                    case 1:
                        currentGive = "2";
                        break;
                }
                break;
            case R.id.spinnerCategory:
                // Category position 0 means that no category is chosen; position p uses
                // activity.subCategories.get(p - 1). Choosing a category clears currentCategoryId,
                // so a subcategory must be picked again before publishing.
                if (position - 1 >= 0) {
                    currentCategoryId = "";
                    activity.spinnerSubcategories = activity.subCategories.get(position - 1);
                    activity.subcategoriesAdapter = new CategoriesSpinnerAdapter(activity,
                            activity.spinnerSubcategories);
                    // The hint icon comes from activity.categories.get(1), so at least two
                    // categories must be loaded whenever this runs.
                    activity.subcategoriesAdapter.setHint("",
                            activity.categories.get(1).getPhoto());
                    spinnerSubcategory.setAdapter(activity.subcategoriesAdapter);

                    // Subcategory position 0 is the hint, so positions 0 to size are valid. With 3
                    // subcategories a pending position of 3 selects the last one. A pending value
                    // is applied once and then reset to 0.
                    if (currentSubcategoryPos <= activity.spinnerSubcategories.size()) {
                        spinnerSubcategory.setSelection(currentSubcategoryPos);
                        currentSubcategoryPos = 0;
                    }
                    spinnerSubcategory.setEnabled(true);
                } else {
                    // With no category, the subcategory spinner gets an empty list, is reset to
                    // position 0 and is disabled.
                    activity.subcategoriesAdapter = new CategoriesSpinnerAdapter(activity,
                            new ArrayList<CategoryItem>());
                    activity.subcategoriesAdapter.setHint("",
                            activity.categories.get(1).getPhoto());
                    spinnerSubcategory.setAdapter(activity.subcategoriesAdapter);
                    currentSubcategoryPos = 0;
                    spinnerSubcategory.setSelection(currentSubcategoryPos);
                    spinnerSubcategory.setEnabled(false);
                }
                spinnerSubcategory.getLayoutParams().height = spinnerCategory.getLayoutParams().height;
                break;
            case R.id.spinnerSubcategory: {
                // Subcategory position p maps to spinnerSubcategories.get(p - 1). Position 0, the
                // hint, leaves currentCategoryId as it is, which is empty after a category change.
                if (position - 1 >= 0 && activity.spinnerSubcategories.size() > 0) {
                    currentCategoryId = activity.spinnerSubcategories.get(position - 1).getId();
                }
                spinnerSubcategory.getLayoutParams().height = spinnerCategory.getLayoutParams().height;
                break;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A hardware keyboard that is open hides the map block and place label, and one that is
        // hidden shows them again. Other states change nothing.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            flFragment.setVisibility(View.GONE);
            llListHolder.setVisibility(View.GONE);
            tvPlace.setVisibility(View.GONE);
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            flFragment.setVisibility(View.VISIBLE);
            llListHolder.setVisibility(View.VISIBLE);
            tvPlace.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        try {
            // Only RESULT_OK results are handled. Camera results fall through the switch straight
            // to recording, because the image is already in tmpIcon.
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case ImageDialogFragment.GALLERY_RESULT_CODE:
                        // Looks up the file path of the picked image through the DATA column of
                        // the media store and copies that file into tmpIcon.
                        Uri selectedImage = imageReturnedIntent.getData();
                        String[] filePathColumn = {
                            MediaStore.Images.Media.DATA
                        };
                        Cursor cursor = activity.getContentResolver().query(selectedImage,
                                filePathColumn, null, null, null);
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String picturePath = cursor.getString(columnIndex);
                        cursor.close();
                        VolunteerApp.copyFile(picturePath, tmpIcon.getAbsolutePath());
                        break;
                }
                // Id 0 marks a local photo that is not yet uploaded; the handler uploads only
                // photos with id 0. The item is stored under uriSavedImage's string form.
                PhotoItem item = new PhotoItem(uriSavedImage.toString(), 0);
                activity.prefLoader.addPhoto(item);
                photoAdapter.setItems(activity.prefLoader.getPhotoArray());
                photoAdapter.notifyDataSetChanged();
                hlvGallery.setAdapter(photoAdapter);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Asks for confirmation before deleting. Nothing happens on refusal.
     */
    public void deleteWarning() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        YesNoDialogFragment yesNoDialog = new YesNoDialogFragment();
        yesNoDialog.setListener(new YesNoDialogFragment.OnClickListener() {

            @Override
            public void refuseClick() {
            }

            @Override
            public void confirmClick() {
                // For a need whose give is not "2", its volunteers are fetched first, and
                // needVolontersListener decides between the thanks screen and deleting. A give of
                // "2" is deleted at once.
                if (!currentGive.equalsIgnoreCase("2")) {
                    activity.baseRequests.getNeedVolunteers(currentNeedId, needVolontersListener);
                } else {
                    activity.baseRequests.deleteOneNeed(currentNeedId, deleteListener);
                }
            }
        });
        Bundle args = new Bundle();
        args.putString("message", activity.getString(R.string.delete_text));
        yesNoDialog.setArguments(args);

        ft.add(yesNoDialog, null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Fills the form from the loaded need. A reply that does not parse shows a connection error
     * toast.
     */
    private RequestTask.OnRequestObtainedListener getOneNeedListener = new RequestTask.OnRequestObtainedListener() {

        @SuppressLint("SimpleDateFormat")
        @Override
        public void onRequestObtained(String response) {
            try {
                Log.e(TAG, "" + response);
                JSONObject needObject = new JSONObject(response);
                if (needObject.optString("error_code").equalsIgnoreCase("OK")) {
                    Log.e(TAG, needObject.toString());
                    JSONObject dataObject = needObject.optJSONObject("data");
                    if (dataObject != null) {
                        String name = dataObject.optString("name");
                        String description = dataObject.optString("description");
                        String dateDestroy = dataObject.optString("date_destroy");
                        
                        SimpleDateFormat format = new SimpleDateFormat(formatString,
                                Locale.getDefault());
                        try {
                            // The remaining time is rounded up to whole days with a minimum of 1.
                            // For example, 36 hours left is 1 day plus a remainder, so daysCount
                            // becomes 2. A date already past, or one that cannot be parsed, gives
                            // 30 days.
                            long destroyTime = format.parse(dateDestroy).getTime() - System.currentTimeMillis();
                            if(destroyTime>=0){
                                long days = destroyTime / MILLISECONDS_IN_DAY;
                                if(destroyTime % MILLISECONDS_IN_DAY > 0){
                                    days++;
                                }
                                daysCount = (int) Math.max(days,1);
                            }else{
                                daysCount = 30;
                            }
                        } catch (Exception e) {
                            daysCount = 30;
                        }
                        setDaysInfo(daysCount);
                        
                        // Payment and give values other than 1 or 2 leave both the field and the
                        // widget unchanged. A missing key counts as 1.
                        switch (dataObject.optInt("payment", 1)) {
                            case 1:
                                currentPayment = "1";
                                cbMonetaryRelations.setChecked(false);
                                break;
                            case 2:
                                currentPayment = "2";
                                cbMonetaryRelations.setChecked(true);
                                break;
                        }
                        switch (dataObject.optInt("give", 1)) {
                            case 1:
                                currentGive = "1";
                                spinnerNeedType.setSelection(0);
                                break;
                            case 2:
                                currentGive = "2";
                                // Guards the selection against a need_type array with fewer than
                                // two labels.
                                if (typesList.size() > 1) {
                                    spinnerNeedType.setSelection(1);
                                }
                                break;
                        }
                        etSpecificNeeds.setText(name + "");
                        etDetails.setText(description + "");
                        // The longitude is read from the key "long". Missing values become 0, and
                        // the small map's marker is moved if the map exists.
                        latValue = dataObject.optDouble("lat", 0);
                        lonValue = dataObject.optDouble("long", 0);
                        if (mapFragment != null) {
                            mapFragment.setNeedPositition(latValue, lonValue);
                        }
                        JSONObject categoryObject = dataObject.optJSONObject("category");
                        if (categoryObject != null) {
                            String idCategory = categoryObject.optString("id");
                            // The id may name a top-level category or a subcategory;
                            // setCategoriesPositions finds its spinner positions.
                            setCategoriesPositions(idCategory);
                        }
                        
                        // Each entry holds an "image" object whose path is joined to the
                        // server_name resource. The entry's own id, or -1 when it has none, is
                        // stored, so these photos are not 0 and are not uploaded again.
                        JSONArray imagesArray = dataObject.optJSONArray("images");
                        if(imagesArray != null){
                            for(int i = 0; i < imagesArray.length();i++){
                                JSONObject imagesObject = imagesArray.optJSONObject(i);
                                if(imagesObject != null){
                                    JSONObject imageObject = imagesObject.optJSONObject("image");
                                    String photo = activity.getString(R.string.server_name) + imageObject.optString("path","");
                                    int photoId = imagesObject.optInt("id",-1);
                                    activity.prefLoader.addPhoto(new PhotoItem(photo,photoId));
                                }
                            }
                        }
                    }
                } else {
                    // An error text equal to the permissions_error string logs the user out; other
                    // error texts are ignored here.
                    String errorText = needObject.optString("error_text") + "";
                    if (errorText.equalsIgnoreCase(getActivity().getString(
                            R.string.permissions_error))) {
                        activity.logout();
                    }
                }
                // Runs on success and on error replies, so the strip always shows the stored
                // photos after a parsed reply.
                photoAdapter.setItems(activity.prefLoader.getPhotoArray());
                photoAdapter.notifyDataSetChanged();
            } catch (Exception ex) {
                Toast.makeText(activity, activity.getString(R.string.error_connection),
                        Toast.LENGTH_LONG).show();
                Log.e(TAG, Log.getStackTraceString(ex));
            }
        }
    };

    private RequestTask.OnRequestObtainedListener deleteListener = new RequestTask.OnRequestObtainedListener() {

        @Override
        public void onRequestObtained(String response) {
            try {
                Log.e(TAG, "" + response);
                JSONObject needObject = new JSONObject(response);
                if (needObject.optString("error_code").equalsIgnoreCase("OK")) {
                    // After a successful delete the activity handles back, which leaves this
                    // screen.
                    activity.onBackPressed();
                } else {
                    String errorText = needObject.optString("error_text") + "";
                    if (errorText.equalsIgnoreCase(getActivity().getString(
                            R.string.permissions_error))) {
                        activity.logout();
                    }
                }
            } catch (Exception ex) {
                Toast.makeText(activity, activity.getString(R.string.error_connection),
                        Toast.LENGTH_LONG).show();
                ex.printStackTrace();
            }
        }
    };

    private RequestTask.OnRequestObtainedListener needVolontersListener = new RequestTask.OnRequestObtainedListener() {

        @Override
        public void onRequestObtained(String response) {
            try {
                Log.e(TAG, "" + response);
                JSONObject needObject = new JSONObject(response);
                if (needObject.optString("error_code").equalsIgnoreCase("OK")) {
                    JSONArray dataArray = needObject.optJSONArray("data");
                    // When the need has volunteers, this screen's back stack entry is popped and
                    // the thanks screen opens with the raw response and the need id. With none,
                    // the need is deleted at once.
                    if (dataArray != null && dataArray.length() > 0) {
                        Bundle args = new Bundle();
                        args.putString("volontersString", response);
                        args.putString("needId", currentNeedId);
                        ThanksFragment fragment = new ThanksFragment();
                        fragment.setArguments(args);
                        activity.getSupportFragmentManager().popBackStack(
                                activity.getFragmentName().name(),
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        activity.addCurrentFragmentWithStack(fragment, VolunteerApp.FragmentName.THANKS);
                    } else {
                        activity.baseRequests.deleteOneNeed(currentNeedId, deleteListener);
                    }
                } else {
                    String errorText = needObject.optString("error_text") + "";
                    if (errorText.equalsIgnoreCase(getActivity().getString(
                            R.string.permissions_error))) {
                        activity.logout();
                    }
                }
            } catch (Exception ex) {
                Toast.makeText(activity, activity.getString(R.string.error_connection),
                        Toast.LENGTH_LONG).show();
                ex.printStackTrace();
            }
        }
    };

    private RequestTask.OnRequestObtainedListener requestNeedListener = new RequestTask.OnRequestObtainedListener() {

        @Override
        public void onRequestObtained(String response) {
            Log.e(TAG, response);
            try {
                JSONObject loginObject = new JSONObject(response);
                // On success needId is set before the upload is scheduled. An update keeps
                // currentNeedId; a create takes need.id from the reply and falls back to
                // currentNeedId when there is no need object.
                if (loginObject.optString("error_code").equalsIgnoreCase("OK")) {
                    Log.e(TAG, loginObject.toString());
                    needId = currentNeedId;
                    if (isEdit) {
                        Toast.makeText(activity, R.string.need_edited, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, R.string.need_created, Toast.LENGTH_LONG).show();
                        JSONObject needObject = loginObject.optJSONObject("need");
                        if (needObject != null) {
                            needId = needObject.optString("id", "");
                        }
                    }
                    // The upload runs after SEND_DELAY (1000 ms) through the handler, not inside
                    // this callback.
                    handler.sendEmptyMessageDelayed(SEND_PHOTO, SEND_DELAY);
                } else {
                    String errorText = loginObject.optString("error_text") + "";
                    // The permissions_error text also logs out. Any error text is then shown as a
                    // toast.
                    if (errorText.equalsIgnoreCase(getActivity().getString(
                            R.string.permissions_error))) {
                        activity.logout();
                    }
                    Toast.makeText(activity, loginObject.optString("error_text"), Toast.LENGTH_LONG)
                            .show();
                }
            } catch (Exception ex) {
                Toast.makeText(activity, activity.getString(R.string.error_connection),
                        Toast.LENGTH_LONG).show();
                ex.printStackTrace();
            }
        }
    };

    /**
     * Handles only SEND_PHOTO, sent by requestNeedListener after a successful create or update.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SEND_PHOTO:
                    ArrayList<Uri> elements = new ArrayList<Uri>();
                    // Collects only the photos with id 0, which were added through the camera or
                    // the gallery on this screen; photos loaded from the server keep their own ids
                    // and are skipped.
                    for (int i = 0; i < activity.prefLoader.countPhoto(); i++) {
                        if (activity.prefLoader.getPhoto(i).getId() == 0) {
                            elements.add(Uri.parse(activity.prefLoader.getPhoto(i)
                                    .getPath()));
                        }
                    }

                    // The URL is the server_name resource followed by the
                    // request_attach_image_to_need format, filled with the token, the static
                    // needId and 0.
                    String urlString = activity.getString(R.string.server_name)
                            + String.format(activity.getString(R.string.request_attach_image_to_need),
                                    activity.prefLoader.getToken(), needId, 0);
                    Log.e(TAG, urlString);

                    MyHttpHelper helper = new MyHttpHelper(activity);
                    helper.sendMedia(urlString, elements, activity, true);

                    // After the photos are handed to MyHttpHelper, the stored photos are cleared
                    // and the activity handles back, so the screen closes without waiting for the
                    // upload's result.
                    activity.prefLoader.clearPhotos();
                    photoAdapter.setItems(activity.prefLoader.getPhotoArray());
                    photoAdapter.notifyDataSetChanged();
                    activity.onBackPressed();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Turns a category id into spinner positions. A top-level match at index i uses category
     * position i. A match in subCategories[i][j] uses category position i + 1 and subcategory
     * position j + 1, because position 0 of each spinner is the hint; for example
     * subCategories[2][0] gives positions 3 and 1.
     */
    private void setCategoriesPositions(String categoryId) {
        int categoryPosition = 0;
        int subCategoryPosition = 0;
        // A null or unmatched id keeps both positions at 0, which means no category is chosen.
        if (categoryId != null) {
            boolean isFound = false;
            for (int i = 0; i < activity.categories.size(); i++) {
                CategoryItem item = activity.categories.get(i);
                if (item.getId().equalsIgnoreCase(categoryId)) {
                    categoryPosition = i;
                    isFound = true;
                    break;
                }
            }
            if(!isFound){
                for (int i = 0; i < activity.subCategories.size(); i++) {
                    ArrayList<CategoryItem> items = activity.subCategories.get(i);
                    for (int j = 0; j < items.size(); j++) {
                        CategoryItem item = items.get(j);
                        if (item.getId().equalsIgnoreCase(categoryId)) {
                            categoryPosition = i + 1;
                            subCategoryPosition = j + 1;
                            break;
                        }
                    }
                }
            }
        }
        // Choosing the already selected category position does not fire onItemSelected, so the
        // subcategory is then selected directly. Otherwise it is queued in currentSubcategoryPos
        // and applied when the category selection rebuilds the subcategory adapter.
        int currentPosition = spinnerCategory.getSelectedItemPosition();
        spinnerCategory.setSelection(categoryPosition);
        currentSubcategoryPos = subCategoryPosition;
        if (currentPosition == categoryPosition) {
            spinnerSubcategory.setSelection(subCategoryPosition);
        }
    }
    
    /**
     * Picks the day-word string by count: 1 uses days_one, counts below 5 use days_two, and larger
     * counts use days_five. For example, 3 shows "3 " followed by days_two, and 30 shows
     * days_five.
     */
    private void setDaysInfo(int count){
        if(count == 1){
            tvPostingTime.setText(count + " "+getActivity().getString(R.string.days_one));
        }else if(count < 5){
            tvPostingTime.setText(count + " "+getActivity().getString(R.string.days_two));
        }else{
            tvPostingTime.setText(count + " "+getActivity().getString(R.string.days_five));
        }
    }
}
