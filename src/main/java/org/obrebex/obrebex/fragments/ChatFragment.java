/*
 * Shows one chat conversation tied to a need and keeps it up to date by polling the server while
 * the fragment is resumed. The user can send text with an optional photo, and can open the need's
 * details. The fragment arguments supply the ids and block flags, and onCreateView loads the chat
 * once with the dialog flag set. Sending goes through sendMessage, then parseSendMessageResponse,
 * which uploads the attached photo to the new message id before reloading the chat. The items list
 * is rebuilt by parseChatResponse and shown by updateUiData, and tmpIcon holds the attachment file
 * from picking until the upload completes.
 */
package org.obrebex.obrebex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.obrebex.obrebex.MainActivity;
import org.obrebex.obrebex.R;
import org.obrebex.obrebex.adapters.ChatAdapter;
import org.obrebex.obrebex.adapters.ChatItem;
import org.obrebex.obrebex.adapters.MarkerItem;
import org.obrebex.obrebex.app.VolunteerApp;
import org.obrebex.obrebex.dialogs.ListDialogFragment;
import org.obrebex.obrebex.dialogs.YesNoDialogFragment;
import org.obrebex.obrebex.tasks.PostImageTask;
import org.obrebex.obrebex.tasks.RequestTask;
import org.obrebex.obrebex.utils.Utils;
import org.obrebex.obrebex.views.CustomEditText;

public class ChatFragment extends BaseFragment implements View.OnClickListener {
    private final static String TAG = ChatFragment.class.getSimpleName();
    private final static int MAX_SIDE_VALUE = 1000;
    /**
     * Request codes passed to startActivityForResult; onActivityResult ignores any result whose
     * code is neither of these two.
     */
    private final static int CAMERA_RESULT = 14313;
    private final static int GALLERY_RESULT = 14312;
    TextView tvTitleBarTitle;
    Button buttonTitleBarLeft;
    ListView lvMain;
    /**
     * Message list, cleared and fully rebuilt on every successful chat response; each new
     * ChatAdapter is built on this same list.
     */
    ArrayList<ChatItem> items = new ArrayList<ChatItem>();
    /**
     * Recomputed at the start of every getChat call by comparing the stored profile id with
     * idOwner.
     */
    private boolean isMyNeed = false;
    private Handler handler;
    /**
     * All four ids come from the fragment arguments; a missing key reads as 0.
     */
    long idNeed, idVolonteur, idChat, idOwner;
    String volonteurName;
    /**
     * Item count at the last redraw; updateUiData rebuilds the list only when the count differs
     * from this.
     */
    int lastSize = 0;
    /**
     * Milliseconds passed to postDelayed between two chat polls.
     */
    private final int interval = 10000; // 10 Second

    ImageButton ibPhoto;
    CustomEditText etMessage;
    Button buttonSend;
    /**
     * tmpIcon is the file the picked or captured photo is written to. A non-null tmpIcon whose
     * file exists counts as an attachment for the next send.
     */
    Uri uriSavedImage;
    File tmpIcon;
    /**
     * Filled from the volunteer's profile only when the profile allows showing the phone;
     * otherwise it stays empty.
     */
    String phoneString = "";
    /**
     * Either block flag disables the message field and hides the details button; the send and
     * photo buttons then get no click listener.
     */
    boolean isChatBlocked = false;
    boolean isNeedBlocked = false;
    /**
     * Passed to every new ChatAdapter; a successful send sets it to 0.
     */
    int notReadCount = 0;


    /**
     * Polls without the dialog flag, then re-posts itself, so once started it repeats every
     * interval until stopChatChecking removes it.
     */
    Runnable runnableChatCheck = new Runnable() {
        @Override
        public void run() {
            getChat(idChat, false);
            handler.postDelayed(runnableChatCheck, interval);
        }
    };

    void startChatChecking() {
        // The first poll runs at once on the calling thread; later polls run through the handler.
        runnableChatCheck.run();
    }

    void stopChatChecking() {
        // Removes only the pending post; a poll already sent is not cancelled here.
        handler.removeCallbacks(runnableChatCheck);
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.setFragmentName(VolunteerApp.FragmentName.CHAT);
        activity.hideAllTabs();
        activity.flStripe.setVisibility(View.GONE);
        // Resetting the count forces updateUiData to redraw after the first poll, even if the
        // message count has not changed since the fragment was paused.
        lastSize = 0;
        startChatChecking();
    }

    @Override
    public void onPause() {
        super.onPause();
        activity.flStripe.setVisibility(View.VISIBLE);
        // Polling stops while the fragment is not visible and restarts in onResume.
        stopChatChecking();
    }

    /**
     * Ensures the greeting is put into an empty chat's field at most once per fragment instance.
     */
    boolean firstStart = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.activity_chat, null);

        // The arguments bundle must be set before the fragment is shown. Missing keys read as 0,
        // false or null.
        Bundle bundle = getArguments();
        notReadCount = bundle.getInt("count");
        idNeed = bundle.getLong("idNeed");
        idVolonteur = bundle.getLong("idVolonteur");
        idOwner = bundle.getLong("idOwner");
        idChat = bundle.getLong("idChat");
        isChatBlocked = bundle.getBoolean("isChatBlocked");
        isNeedBlocked = bundle.getBoolean("isNeedBlocked");
        volonteurName = bundle.getString("volonteurName");
        Log.e(TAG, idNeed + " " + idVolonteur + " " + idChat + " " + volonteurName);
        // Created here, before onResume can call startChatChecking, so the runnable always has a
        // handler to post to.
        handler = new Handler();

        initTitleBar();
        initUi(v);
        // The first load passes true as the dialog flag; the polling started in onResume passes
        // false.
        getChat(idChat, true);
        initGlobal();
        return v;
    }

    /**
     * The right button opens the need details only when neither the chat nor the need is blocked.
     * When blocked, INVISIBLE hides it but keeps its space.
     */
    private void initTitleBar() {
        activity.ivTitleNeedLocate.setVisibility(View.GONE);
        activity.buttonTitleBarLeft.setVisibility(View.VISIBLE);
        if (isChatBlocked || isNeedBlocked) {
            activity.buttonTitleBarRight.setVisibility(ListView.INVISIBLE);

        } else {
            activity.buttonTitleBarRight.setVisibility(ListView.VISIBLE);
            activity.buttonTitleBarRight.setText(getString(R.string.details));
            activity.buttonTitleBarRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_white_right_next, 0);
            activity.buttonTitleBarRight.setCompoundDrawablePadding(8);
            activity.buttonTitleBarRight.setOnClickListener(this);
        }
        // The left button acts as back in both cases.
        activity.buttonTitleBarLeft.setOnClickListener(this);
        activity.tvTitleBarTitle.setText(volonteurName);
    }

    private void initUi(View v) {
        lvMain = (ListView) v.findViewById(R.id.lvMain);
        tvTitleBarTitle = (TextView) v.findViewById(R.id.tvTitleBarTitle);
        ibPhoto = (ImageButton) v.findViewById(R.id.ibPhoto);
        etMessage = (CustomEditText) v.findViewById(R.id.etMessage);
        buttonSend = (Button) v.findViewById(R.id.buttonSend);
        buttonTitleBarLeft = (Button) v.findViewById(R.id.buttonTitleBarLeft);
        // When blocked, the field is disabled and gets neither the drawable listener nor the text
        // watcher.
        if (isChatBlocked || isNeedBlocked) {
            etMessage.setEnabled(false);
        } else {
            etMessage.setDrawableClickListener(new CustomEditText.DrawableClickListener() {
                @Override
                public void onClick(CustomEditText.DrawableClickListener.DrawablePosition target) {
                    switch (target) {
                        case LEFT:
                            // The left drawable is the photo thumbnail; tapping it offers removal
                            // only while a photo is attached.
                            if (tmpIcon != null) {
                                deletePhotoWarning();
                            }
                            break;

                        case RIGHT:
                            // clear text
                            etMessage.setText("");
                            break;
                        default:
                            break;
                    }
                }

            });

            etMessage.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    // getCompoundDrawables orders drawables left, top, right, bottom. The
                    // thumbnail in slot 0 is kept, and the clear cross on the right is shown only
                    // while the text is not empty.
                    Drawable[] drawables = etMessage.getCompoundDrawables();
                    if (etMessage.getText().toString().length() == 0) {
                        etMessage.setCompoundDrawablesWithIntrinsicBounds(drawables[0], null, null, null);
                    } else {
                        etMessage.setCompoundDrawablesWithIntrinsicBounds(drawables[0], null,
                                getResources().getDrawable(R.drawable.button_cross_black), null);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }
    }

    private void initGlobal() {
        // Does nothing while items is empty, because updateUiData needs at least one item.
        updateUiData();
        // The response only feeds phoneString through userListener.
        activity.baseRequests.getUserInfo(Long.toString(idVolonteur), userListener);
        // Sending and attaching photos are wired only for chats that are not blocked.
        if (!isChatBlocked && !isNeedBlocked) {
            ibPhoto.setOnClickListener(this);
            buttonSend.setOnClickListener(this);
        }
    }

    private void getChat(long idChat, boolean isNeedDialog) {
        Log.d(TAG, "getting chat...");
        isMyNeed = false;
        // The profile id string is compared to the owner id written in decimal, for example "42"
        // against 42.
        if (activity.prefLoader.getProfileId().equalsIgnoreCase(idOwner + "")) {
            isMyNeed = true;
        }
        // The second argument is true for the first load and after a send, and false for polling.
        activity.baseRequests.getChat(new RequestTask.OnRequestObtainedListener() {
            @Override
            public void onRequestObtained(String response) {
                // A null response only logs; the list stays as it was.
                if (response != null) {
                    parseChatResponse(response);
                    updateUiData();
                    Log.e(TAG, response);
                } else
                    Log.e(TAG, "response == null");
            }
        }, idChat, isNeedDialog);
    }

    /**
     * On an OK response that has a data array, items is replaced by the returned messages in
     * server order. Messages without a sender object are skipped. Any other error text is ignored
     * silently, except the permissions error, which logs the user out.
     */
    private void parseChatResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Log.e("UserId", activity.prefLoader.getProfileId() + "");
            if (jsonObject != null) {
                if (jsonObject.optString("error_code").equalsIgnoreCase("OK")) {
                    JSONArray jsonData = jsonObject.optJSONArray("data");
                    if (jsonData != null) {
                        items.clear();
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject jsonMessage = jsonData.getJSONObject(i);
                            if (jsonMessage != null) {
                                JSONObject jsonSender = jsonMessage.optJSONObject("sender");
                                if (jsonSender != null) {
                                    ChatItem item = new ChatItem();
                                    item.id = jsonMessage.optLong("id", 0);
                                    try {
                                        // If the date does not match this pattern, the item's date
                                        // is left unset and the message is still added.
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                        item.date = simpleDateFormat.parse(jsonMessage.optString("date_create"));
                                    } catch (ParseException e1) {
                                        e1.printStackTrace();
                                    }
                                    item.text = jsonMessage.optString("content", "");
                                    long senderId = jsonSender.optLong("id");
                                    item.idVolunteer = senderId;
                                    // Every message gets the volunteer's name whoever sent it; the
                                    // sender id alone tells which side it belongs to.
                                    item.name = volonteurName;
                                    JSONArray jsonImages = jsonMessage.optJSONArray("images");
                                    // Only the first attached image of a message is kept.
                                    if (jsonImages != null && jsonImages.length() > 0) {
                                        JSONObject jsonImage = jsonImages.optJSONObject(0).optJSONObject("image");
                                        if (jsonImage != null) {
                                            item.url = jsonImage.optString("path");
                                        }
                                    }
                                    items.add(item);
                                }
                            }
                        }
                        // An empty chat with an empty field gets a greeting prefilled once, which
                        // the user can edit or send.
                        if (items.size() == 0 && (etMessage.getText().toString().length() == 0) && !firstStart) {
                            firstStart = true;
                            etMessage.setText(getString(R.string.message_hello));
                        }
                        // A notice item with id 0 and sender -1 is appended after every parse, so
                        // it always stays last. A blocked need takes precedence over a removed
                        // chat.
                        if (isNeedBlocked) {
                            ChatItem item = new ChatItem();
                            item.id = 0;
                            item.text = getString(R.string.message_need_was_blocked);
                            item.idVolunteer = -1;
                            item.name = volonteurName;
                            items.add(item);
                        } else if (isChatBlocked) {
                            ChatItem item = new ChatItem();
                            item.id = 0;
                            item.text = getString(R.string.message_chat_was_removed);
                            item.idVolunteer = -1;
                            item.name = volonteurName;
                            items.add(item);
                        }
                    }
                } else {
                    String errorText = jsonObject.optString("error_text") + "";
                    // Errors are told apart only by comparing error_text with the localized
                    // permissions message; only that one logs out.
                    if (errorText.equalsIgnoreCase(getActivity().getString(R.string.permissions_error))) {
                        activity.logout();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendMessage(long idNeed, long idChat, String message) {
        // Text arrives trimmed from onClick, so whitespace-only text counts as empty. Empty text
        // is sent as a single space only when a photo file exists, so a photo-only post still
        // creates a message the image can attach to; otherwise nothing is sent.
        if (message == null || message.equals("")) {
            if (tmpIcon != null && tmpIcon.exists()) {
                message = " ";
            } else
                return;
        }

        activity.baseRequests.sendMessage(new RequestTask.OnRequestObtainedListener() {
            @Override
            public void onRequestObtained(String response) {
                if (response != null) {
                    // A successful send resets the unread count used by the adapter.
                    notReadCount = 0;
                    parseSendMessageResponse(response);
                    updateUiData();
                    Log.e(TAG, response);
                } else
                    Log.e(TAG, "response == null");
            }
        }, idNeed, idChat, message);

    }

    private void parseSendMessageResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject != null) {
                if (jsonObject.optString("error_code").equalsIgnoreCase("OK")) {

                    // The image is uploaded only after the message exists, because the upload URL
                    // needs the id of the new message taken from the response.
                    if (tmpIcon != null && tmpIcon.exists()) {
                        JSONObject jsonMessage = jsonObject.optJSONObject("message");
                        if (jsonMessage != null) {
                            long idChatMessage = jsonMessage.optLong("id");
                            sendAttachedImage(idChatMessage);
                        }
                    }
                    // Clears the field and thumbnail right away, then reloads the chat with the
                    // dialog flag. tmpIcon is cleared only when the upload reports back.
                    resetUiControls();
                    getChat(idChat, true);
                } else {
                    String errorText = jsonObject.optString("error_text") + "";
                    if (errorText.equalsIgnoreCase(getActivity().getString(R.string.permissions_error))) {
                        activity.logout();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendAttachedImage(long idChatMessage) {
        Uri uri = Uri.fromFile(tmpIcon);
        // The request is the server name followed by the formatted attach path, which carries the
        // session token and the message id.
        String url = "" + getString(R.string.server_name) + String.format(getString(R.string.request_attach_image_to_message), activity.prefLoader.getToken(), idChatMessage);
        Log.e(TAG, "attaching image to message " + idChatMessage);
        try {
            // Posts tmpIcon under the field name "image"; PhotoListener clears the attachment when
            // the task reports back. An exception thrown while starting the task is only printed.
            new PostImageTask(activity, new PhotoListener(), tmpIcon, "image").execute(url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void resetUiControls() {
        Drawable[] drawables = etMessage.getCompoundDrawables();
        // Drops the thumbnail and keeps the right drawable; clearing the text then triggers
        // afterTextChanged, which removes the cross.
        etMessage.setCompoundDrawables(null, null, drawables[2], null);
        etMessage.setText("");
        Utils.hideKeyboard(activity);
    }

    private void resetAttachedPhoto() {
        // Only drops the references; the file stays on disk until attachPhoto deletes it when a
        // new photo is picked.
        tmpIcon = null;
        uriSavedImage = null;
    }

    private void updateUiData() {
        // Redraws only when the count changes, so a poll with the same number of messages shows no
        // edits. For example, if lastSize is 5 and a poll returns 6 items, a new adapter is set
        // and the list scrolls to index 5.
        if (items.size() != lastSize && items.size() > 0) {
            ChatAdapter adapter = new ChatAdapter(activity, R.layout.item_message_received, R.layout.item_message_sent, items, notReadCount);
            adapter.notifyDataSetChanged();
            lvMain.setAdapter(adapter);
            lvMain.setSelection(items.size() - 1);
            lastSize = items.size();
        }
    }


    private void attachPhoto() {
        Bundle args;
        // Shows a list dialog whose entries come from R.array.need_images; position 0 starts the
        // camera and position 1 starts the gallery.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        final ListDialogFragment imageDialog = new ListDialogFragment();
        imageDialog.setListener(new ListDialogFragment.OnItemClickListener() {
            @Override
            public void confirmClick(int position) {
                // Any earlier attachment file is deleted, and a new file named after the current
                // time in milliseconds is prepared in the app's external files tmp folder.
                if (tmpIcon != null) {
                    tmpIcon.delete();
                    tmpIcon = null;
                }
                File folder = new File(activity.getExternalFilesDir(null) + "/tmp");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                String filePath = folder.getAbsolutePath() + "/" + System.currentTimeMillis() + ".png";
                tmpIcon = new File(filePath);
                switch (position) {
                    case 0:
                        // Camera
                        uriSavedImage = Uri.fromFile(tmpIcon);
                        // The camera app writes the photo straight to the EXTRA_OUTPUT uri, which
                        // is tmpIcon.
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivityForResult(intent, CAMERA_RESULT);
                        break;
                    case 1:
                        // Gallery
                        uriSavedImage = Uri.fromFile(tmpIcon);
                        // The gallery returns a content uri; onActivityResult copies that image
                        // into tmpIcon.
                        Intent intent1 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent1.setType("image/*");
                        intent1.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
                        intent1.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivityForResult(intent1, GALLERY_RESULT);
                        break;
                }

            }
        });
        args = new Bundle();
        args.putStringArray("elems", getResources().getStringArray(R.array.need_images));
        args.putString("title", getString(R.string.message_select_image));
        imageDialog.setArguments(args);
        ft.add(imageDialog, null);
        // commitAllowingStateLoss lets the dialog be added even after the state has been saved,
        // but the dialog is not restored if the state is reloaded.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if (!(requestCode == CAMERA_RESULT || requestCode == GALLERY_RESULT))
            return;
        // A cancelled pick leaves tmpIcon pointing at a file that was never written. Because
        // sendMessage and parseSendMessageResponse check exists(), no image is sent in that case.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            case CAMERA_RESULT:
                // Nothing to copy: the camera has already written into tmpIcon.
                break;
            case GALLERY_RESULT:
                // The gallery returns a content Uri. Its file path is read from the DATA column
                // and the file is copied into tmpIcon. An item that gives no row or no path there
                // is copied from its content stream instead.
                Uri selectedImage = imageReturnedIntent.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = activity.getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                String picturePath = null;
                if (cursor != null && cursor.moveToFirst()) {
                    // getColumnIndex returns -1 when the provider has no DATA column, which leaves
                    // picturePath null and falls back to the stream copy.
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (columnIndex >= 0)
                        picturePath = cursor.getString(columnIndex);
                }
                if (cursor != null)
                    cursor.close();
                if (picturePath != null) {
                    VolunteerApp.copyFile(picturePath, tmpIcon.getAbsolutePath());
                } else {
                    try {
                        VolunteerApp.copyStream(activity.getContentResolver().openInputStream(selectedImage),
                                tmpIcon.getAbsolutePath());
                    } catch (Exception ex) {
                        Log.e(TAG, Log.getStackTraceString(ex));
                    }
                }
                break;
        }
        // Runs for both sources to show the thumbnail built from tmpIcon.
        successPhotoAndGalleryResult();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibPhoto:
                attachPhoto();
                break;
            case R.id.buttonSend:
                // Sends the trimmed text; sendMessage decides whether empty text still goes out
                // because a photo is attached.
                sendMessage(idNeed, idChat, etMessage.getText().toString().trim());
                break;
            case R.id.buttonTitleBarLeft:
                activity.onBackPressed();
                break;
            case R.id.buttonTitleBarRight:
                // The details button fetches the need and lets getOneNeedListener choose which
                // screen to open.
                activity.baseRequests.receiveOneNeed(Long.toString(idNeed), getOneNeedListener);
                break;
        }

    }

    /**
     * On OK it only reads the phone, and only when show_phone is true. On error it logs out for
     * the permissions error, and shows error_text as a toast for every error.
     */
    private RequestTask.OnRequestObtainedListener userListener = new RequestTask.OnRequestObtainedListener() {
        @Override
        public void onRequestObtained(String response) {
            try {
                JSONObject loginObject = new JSONObject(response);
                JSONObject dataObject = loginObject.optJSONObject("data");
                JSONObject profileObject = dataObject == null ? null : dataObject.optJSONObject("profile");

                if (loginObject.optString("error_code").equalsIgnoreCase("OK")) {
                    Log.e(TAG, loginObject.toString() + "");
                    if (profileObject.optBoolean("show_phone", false)) {
                        phoneString = profileObject.optString("phone");
                    }
                } else {
                    String errorText = loginObject.optString("error_text") + "";
                    if (errorText.equalsIgnoreCase(getActivity().getString(R.string.permissions_error))) {
                        activity.logout();
                    }
                    Toast.makeText(activity, loginObject.optString("error_text") + "", Toast.LENGTH_LONG).show();
                }

            } catch (Exception ex) {
                Log.e(TAG, Log.getStackTraceString(ex));
            }
        }
    };

    /**
     * Builds a MarkerItem from the need data. The owner opens the need in edit mode; anyone else
     * gets the need's info screen, marked as opened from chat. Any exception, including a missing
     * owner or category object, shows the connection error toast.
     */
    private RequestTask.OnRequestObtainedListener getOneNeedListener = new RequestTask.OnRequestObtainedListener() {
        @Override
        public void onRequestObtained(String response) {
            try {
                JSONObject needObject = new JSONObject(response);
                if (needObject.optString("error_code").equalsIgnoreCase("OK")) {
                    Log.e(TAG, needObject.toString() + "");
                    JSONObject dataObject = needObject.optJSONObject("data");
                    MarkerItem marker = null;
                    JSONObject ownerObject = dataObject.getJSONObject("owner");
                    JSONObject categoryObject = dataObject.getJSONObject("category");
                    if (dataObject != null) {
                        String categoryId = categoryObject.optString("id", "");
                        long ownerId = ownerObject.optLong("id", 0);
                        // The photo comes from MainActivity.mCategoriesPhotos keyed by the
                        // category id; lat and long default to 0 when absent.
                        marker = new MarkerItem(dataObject.optDouble("lat", 0), dataObject.optDouble("long", 0), dataObject.optString("name", ""), dataObject.optString("description", ""), dataObject.optString("id", ""), "" + ownerId, categoryId, MainActivity.mCategoriesPhotos.get(categoryId));
                        // Compares the owner id with prefLoader.getId(), a long, whereas getChat
                        // compares prefLoader.getProfileId() as a string.
                        if (ownerId == activity.prefLoader.getId()) {
                            MyNeedFragment fragment = new MyNeedFragment();
                            Bundle args = new Bundle();
                            args.putBoolean("isEdit", true);
                            args.putString("needId", Long.toString(idNeed));
                            fragment.setArguments(args);
                            activity.addCurrentFragmentWithStack(fragment, VolunteerApp.FragmentName.MY_NEED);
                        } else {
                            Bundle args = new Bundle();
                            args.putString("name", marker.getName());
                            args.putString("description", marker.getDescription());
                            args.putString("needId", marker.getNeedId());
                            args.putString("ownerId", marker.getOwnerId());
                            args.putDouble("needLon", marker.getLongitude());
                            args.putDouble("needLat", marker.getLatitude());
                            args.putString("photo", marker.getPhoto());
                            args.putBoolean("fromChat", true);
                            NeedInfoFragment bigNeedInfoFragment = new NeedInfoFragment();
                            bigNeedInfoFragment.setArguments(args);
                            activity.addCurrentFragmentWithStack(bigNeedInfoFragment, VolunteerApp.FragmentName.NEED_INFO);
                        }
                    }
                } else {
                    String errorText = needObject.optString("error_text") + "";
                    if (errorText.equalsIgnoreCase(getActivity().getString(R.string.permissions_error))) {
                        activity.logout();
                    }
                }
            } catch (Exception ex) {
                Toast.makeText(activity, activity.getString(R.string.error_connection), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Called by PostImageTask when the upload finishes; it clears the attachment so later sends do
     * not upload the photo again.
     */
    public class PhotoListener implements PostImageTask.OnRequestObtainedListener {
        @Override
        public void onRequestObtained() {
            resetAttachedPhoto();
        }
    }

    /**
     * Asks before removing the attached photo. Confirming drops the thumbnail while keeping the
     * right drawable, and clears tmpIcon without deleting the file; refusing changes nothing.
     */
    public void deletePhotoWarning() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        YesNoDialogFragment yesNoDialog = new YesNoDialogFragment();
        yesNoDialog.setListener(new YesNoDialogFragment.OnClickListener() {
            @Override
            public void refuseClick() {
            }

            @Override
            public void confirmClick() {
                Drawable[] drawables = etMessage.getCompoundDrawables();
                etMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, drawables[2], null);
                resetAttachedPhoto();
            }
        });
        Bundle args = new Bundle();
        args.putString("message", activity.getString(R.string.delete_photo));
        yesNoDialog.setArguments(args);
        ft.add(yesNoDialog, null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Copies tmpIcon to a "resized_" file beside it and decodes that copy. The thumbnail is scaled
     * to a square of icon_standart_width on both sides, ignoring aspect ratio, and shown as the
     * field's left drawable. The original tmpIcon is what gets uploaded, and any failure is only
     * logged, so no thumbnail is shown.
     */
    public void successPhotoAndGalleryResult() {
        try {
            String fileName = tmpIcon.getAbsolutePath();
            String fileNameResized = tmpIcon.getParent() + "/resized_" + tmpIcon.getName();
            VolunteerApp.copyFile(fileName, fileNameResized);

            Drawable drawable = Drawable.createFromPath(fileNameResized);
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

            Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, getResources().getInteger(R.integer.icon_standart_width),
                    getResources().getInteger(R.integer.icon_standart_width), false);
            Drawable[] drawables = etMessage.getCompoundDrawables();
            etMessage.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmapResized), null, drawables[2], null);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }
}
