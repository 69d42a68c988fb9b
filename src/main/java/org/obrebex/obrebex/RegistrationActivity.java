/*
 * Drives a sign-up screen that collects a name, an email, a password typed twice, an optional
 * birth date, an optional sex and an optional avatar, then registers the account with the server.
 * Tapping the done label validates the fields and asks for confirmation. It then checks the email
 * and opens UserAgreementActivity for a result. Only a RESULT_OK from that activity posts
 * REGISTER_START to the handler, which sends the request. The response listener stores the
 * credentials and profile in prefLoader, uploads the avatar file if one exists, and leaves with an
 * "exit" flag in the result.
 */
package org.obrebex.obrebex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONObject;
import org.obrebex.obrebex.app.PreferencesLoader;
import org.obrebex.obrebex.app.VolunteerApp;
import org.obrebex.obrebex.dialogs.DatePickerDialogFragment;
import org.obrebex.obrebex.dialogs.InfoDialogFragment;
import org.obrebex.obrebex.dialogs.ListDialogFragment;
import org.obrebex.obrebex.dialogs.YesNoDialogFragment;
import org.obrebex.obrebex.tasks.PostImageTask;
import org.obrebex.obrebex.tasks.RequestTask;

public class RegistrationActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = RegistrationActivity.class.getSimpleName();
    /**
     * Request code for UserAgreementActivity; a RESULT_OK under this code is what starts the
     * registration request.
     */
    private static final int REQUEST_CODE_REGISTRATION = 200;
    /**
     * Message code posted to the handler to send the registration request.
     */
    private static final int REGISTER_START = 101;

    Context mContext;
    EditText etName, etEmail, etPassword, etConfirmPassword;
    TextView tvDateOfBirth, tvDoneTitleBar;
    Spinner spinnerSex;
    DatePickerDialogFragment picker;
    ImageView ivAvatar;
    Button buttonBack;
    /**
     * Source of the avatar image: set to tmpIcon's URI before the camera or picker starts, and
     * replaced by the returned data URI when the result carries one.
     */
    Uri uriSavedImage;
    /**
     * File holding the cropped avatar PNG that is uploaded after registration; null means no
     * avatar will be uploaded.
     */
    File tmpIcon;
    PreferencesLoader prefLoader;

    boolean isDelete = true;
    /**
     * Result of the most recent validation pass; it is reset to true on every done tap.
     */
    boolean isFilled = true;
    /**
     * Sent as the "exit" extra by onBackPressed; it becomes true only after a successful
     * registration.
     */
    boolean isExit = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        // prefLoader must exist before initGlobal, because the spinner listener and
        // setSelection(2) there write to it.
        prefLoader = PreferencesLoader.setInstance(this);

        mContext = this;
        Log.e(TAG, getClass().getSimpleName() + " oncreate");

        initUi();
        // initGlobal attaches listeners to the views that initUi looked up, so initUi must run
        // first.
        initGlobal();
    }

    private void initUi() {
        tvDoneTitleBar = (TextView) findViewById(R.id.tvDoneTitleBar);
        tvDoneTitleBar.setOnClickListener(this);
        ((TextView) findViewById(R.id.tvRightTitleBar)).setText(getString(R.string.registration));
        buttonBack = (Button) findViewById(R.id.buttonTitleBarLeft);

        ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
        etPassword = (EditText) findViewById(R.id.etPassword);
        etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);
        etName = (EditText) findViewById(R.id.etName);
        tvDateOfBirth = (TextView) findViewById(R.id.tvDateOfBirth);
        etEmail = (EditText) findViewById(R.id.etEmail);
        spinnerSex = (Spinner) findViewById(R.id.spinnerSex);
    }

    private void initGlobal() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.sex_extended));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSex.setAdapter(adapter);
        // Positions 0 and 1 mark the gender as set, and position 2 clears it; the handler and the
        // response listener check isGenderSet before sending or storing the sex.
        spinnerSex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                        int position, long id) {
                switch (position) {
                    case 0:
                        prefLoader.genderIsSet(true);
                        break;
                    case 1:
                        prefLoader.genderIsSet(true);
                        break;
                    case 2:
                        prefLoader.genderIsSet(false);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Starting on position 2 leaves the gender unset until the user picks position 0 or 1.
        spinnerSex.setSelection(2);

        // The birth-date label opens a two-item list: position 0 opens the date picker, and
        // position 1 clears the stored date and the label.
        tvDateOfBirth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ListDialogFragment dateDialog = new ListDialogFragment();
                dateDialog.setListener(new ListDialogFragment.OnItemClickListener() {

                    @Override
                    public void confirmClick(int position) {
                        switch (position) {
                            case 0:
                                openDateDialog();
                                break;
                            case 1:
                                prefLoader.setDateOfBirth(null);
                                tvDateOfBirth.setText("");
                                break;
                            default:
                                break;
                        }
                    }
                });
                // The order of R.array.date_dialog must match the positions handled in
                // confirmClick above.
                args.putStringArray("elems", getResources().getStringArray(R.array.date_dialog));
                dateDialog.setArguments(args);
                ft.add(dateDialog, null);
                // commitAllowingStateLoss lets the dialog be added even after the state has been
                // saved, but the dialog may not survive a restore.
                ft.commitAllowingStateLoss();
            }
        });

        // Pressing Enter in the name field (on key down only) opens the date picker; returning
        // true consumes the key.
        etName.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isHandled = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            openDateDialog();
                            isHandled = true;
                            break;
                        default:
                            break;
                    }
                }
                return isHandled;
            }
        });
        ivAvatar.setOnClickListener(this);
        buttonBack.setOnClickListener(this);
    }

    /**
     * The chosen date is stored in prefLoader and shown with sdfHyphen. The response listener
     * parses the label back with the same formatter, so the two must stay in sync.
     */
    public void openDateDialog() {
        picker = new DatePickerDialogFragment();
        picker.setListener(new DatePickerDialogFragment.DateListener() {

            @Override
            public void setDate(Calendar date) {
                prefLoader.setDateOfBirth(date.getTime());
                tvDateOfBirth.setText(prefLoader.sdfHyphen.format(date.getTime()));
            }
        });
        picker.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Resizes the avatar to a third of the display width.
     */
    public void onWindowFocusChanged(boolean hasFocus) {

        // Example: on a display 1080 px wide, the avatar becomes 360 by 360 px and is centred.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(width / 3, width / 3);
        llParams.gravity = Gravity.CENTER;
        ivAvatar.setLayoutParams(llParams);
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        Bundle args = new Bundle();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        switch (v.getId()) {
            case R.id.ivAvatar:
                ListDialogFragment imageDialog = new ListDialogFragment();
                imageDialog.setListener(new ListDialogFragment.OnItemClickListener() {

                    @Override
                    public void confirmClick(int position) {
                        // Every choice deletes the previous temporary file before a new path is
                        // made, so only the latest avatar file is kept.
                        if (tmpIcon != null) {
                            tmpIcon.delete();
                            tmpIcon = null;
                        }
                        File folder = new File(getExternalFilesDir(null) + "/tmp");
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }

                        // The file is named by the current time in milliseconds, with a .png
                        // suffix, inside the app's external files tmp folder.
                        String avatarFilePath = folder.getAbsolutePath() + "/" + System.currentTimeMillis() + ".png";
                        // The stored path is the fallback in onActivityResult when neither the
                        // returned intent nor uriSavedImage supplies a URI.
                        prefLoader.setAvatarFilePath(avatarFilePath);
                        tmpIcon = new File(avatarFilePath);
                        switch (position) {
                            case 0:
                                // EXTRA_OUTPUT asks the camera to write into tmpIcon;
                                // onActivityResult then decodes that file, crops it and rewrites
                                // it.
                                uriSavedImage = Uri.fromFile(tmpIcon);
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra("outputX", getResources().getInteger(R.integer.icon_standart_width));
                                intent.putExtra("outputY", getResources().getInteger(R.integer.icon_standart_width));
                                intent.putExtra("aspectX", 1);
                                intent.putExtra("aspectY", 1);
                                intent.putExtra("scale", true);
                                intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                // The result returns under REQUEST_CODE_AVATAR_CAPTURED and is
                                // handled by the default branch of onActivityResult.
                                startActivityForResult(intent,
                                        REQUEST_CODE_AVATAR_CAPTURED);
                                break;
                            case 1:
                                uriSavedImage = Uri.fromFile(tmpIcon);
                                // A gallery pick normally returns a data URI, which replaces
                                // uriSavedImage in onActivityResult.
                                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                photoPickerIntent.setType("image/*");
                                photoPickerIntent.putExtra("crop", "true");
                                photoPickerIntent.putExtra("outputX", getResources().getInteger(R.integer.icon_standart_width));
                                photoPickerIntent.putExtra("outputY", getResources().getInteger(R.integer.icon_standart_width));
                                photoPickerIntent.putExtra("aspectX", 1);
                                photoPickerIntent.putExtra("aspectY", 1);
                                photoPickerIntent.putExtra("scale", true);
                                photoPickerIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
                                photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
                                photoPickerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                photoPickerIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivityForResult(photoPickerIntent,
                                        REQUEST_CODE_AVATAR_SELECTED);
                                break;
                            // Restores the default image; with tmpIcon null, no photo is uploaded
                            // after registration.
                            case 2:
                                if (uriSavedImage != null) {
                                    uriSavedImage = null;
                                }
                                tmpIcon = null;
                                ivAvatar.setImageResource(R.drawable.ic_avatar);
                                break;
                            default:
                                break;
                        }
                    }
                });
                // The order of R.array.take_images must match the positions: 0 captures, 1 picks,
                // 2 removes.
                args.putStringArray("elems", getResources().getStringArray(R.array.take_images));
                args.putString("title", getString(R.string.message_add_avatar));
                imageDialog.setArguments(args);
                ft.add(imageDialog, null);
                ft.commitAllowingStateLoss();
                break;
            case R.id.buttonTitleBarLeft:
                onBackPressed();
                break;
            case R.id.tvDoneTitleBar:
                // Each empty field adds its name on a new line. Example: an empty password and an
                // empty name give the header, a blank line, then "password" and "name".
                isFilled = true;
                String message = getString(R.string.message_registration_not_filled) + "\n";
                if (etPassword.getText().toString().trim().length() == 0) {
                    isFilled = false;
                    message = message + "\n" + getString(R.string.password);
                }
                if (etConfirmPassword.getText().toString().trim().length() == 0) {
                    isFilled = false;
                    message = message + "\n" + getString(R.string.confirm_password);
                }
                if (etName.getText().toString().trim().length() == 0) {
                    isFilled = false;
                    message = message + "\n" + getString(R.string.name);
                }
                if (etEmail.getText().toString().trim().length() == 0) {
                    isFilled = false;
                    message = message + "\n" + getString(R.string.email);
                }
                // Both passwords are trimmed before comparison. Two empty fields count as equal
                // here, but they are already flagged as empty above.
                if (!etConfirmPassword.getText().toString().trim().equals(etPassword.getText().toString().trim())) {
                    isFilled = false;
                    message = message + "\n" + getString(R.string.error_passwords);
                }

                if (isFilled) {
                    message = getString(R.string.message_registration_filled);
                    YesNoDialogFragment yesNoDialog = new YesNoDialogFragment();
                    yesNoDialog.setListener(new YesNoDialogFragment.OnClickListener() {

                        @Override
                        public void refuseClick() {
                        }

                        @Override
                        public void confirmClick() {
                            // The email format is checked only after the user confirms; a bad
                            // email shows a toast and keeps the user on this screen.
                            if(isValidEmail(etEmail.getText().toString().trim()))
                            {
                            Intent intent1 = new Intent(mContext, UserAgreementActivity.class);
                            // The request is not sent here; it starts only when
                            // UserAgreementActivity returns RESULT_OK.
                            startActivityForResult(intent1, REQUEST_CODE_REGISTRATION);
                            }
                            else
                            {
                                Toast.makeText(mContext, R.string.error_email_incorrect,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    args.putString("message", message);
                    yesNoDialog.setArguments(args);
                    ft.add(yesNoDialog, null);
                    ft.commitAllowingStateLoss();
                } else {
                    InfoDialogFragment infoDialog = new InfoDialogFragment();
                    args.putString("message", message);
                    infoDialog.setArguments(args);
                    ft.add(infoDialog, null);
                    ft.commitAllowingStateLoss();
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Neither avatar code is matched explicitly; both fall into the default branch of
     * onActivityResult.
     */
    private static final int REQUEST_CODE_AVATAR_CAPTURED = 14313;
    private static final int REQUEST_CODE_AVATAR_SELECTED = 14312;
    
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                final Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        Bitmap bmp;
        // Only RESULT_OK is acted on; a cancel leaves the avatar and the registration state
        // unchanged.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case REQUEST_CODE_REGISTRATION:
                        handler.sendEmptyMessage(REGISTER_START);
                        break;
                    // Any request code other than REQUEST_CODE_REGISTRATION, including both avatar
                    // codes, is treated as an image result.
                    default:
                        try {
                            // A picker result carries its URI in the intent data. When there is
                            // none, uriSavedImage, which points at tmpIcon, is decoded instead.
                            if (imageReturnedIntent != null && imageReturnedIntent.getData() != null) {
                                uriSavedImage = imageReturnedIntent.getData();
                            }
                            if (uriSavedImage != null) {
                                bmp = VolunteerApp.decodeUri(mContext, uriSavedImage,
                                        getResources().getInteger(R.integer.icon_standart_width));
                                bmp = VolunteerApp.createCropBitmap(bmp);
                            } else {
                                // Fallback when no URI is known: decode the file at the avatar
                                // path stored in prefLoader.
                                tmpIcon = new File(prefLoader.getAvatarFilePath());
                                bmp = VolunteerApp.decodeSampledBitmapFromFile(tmpIcon, getResources().getInteger(R.integer.icon_standart_width),
                                        getResources().getInteger(R.integer.icon_standart_width));
                                bmp = VolunteerApp.createCropBitmap(bmp);
                            }
                            ivAvatar.setImageBitmap(bmp);
                            // Overwrites tmpIcon with the cropped bitmap, so the uploaded file is
                            // the square version; try-with-resources closes the stream.
                            try (FileOutputStream fOut = new FileOutputStream(tmpIcon)) {
                                bmp.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                                fOut.flush();
                            }
                        } catch (Exception e) {
                            tmpIcon = null;
                            ivAvatar.setImageResource(R.drawable.ic_avatar);
                            Log.e(TAG, Log.getStackTraceString(e));
                        }
                        break;
                }
                break;
            case RESULT_CANCELED:
                break;
        }
    }


    /**
     * Handler for result from server of registration
     */
    private RequestTask.OnRequestObtainedListener registrationListener = new RequestTask.OnRequestObtainedListener() {

        @Override
        public void onRequestObtained(String str) {
            try {
                JSONObject loginObject = new JSONObject(str);
                // Success requires error_code to equal "OK", ignoring case; any other code shows
                // the server's error_text and stays on screen.
                if (loginObject.optString("error_code").equalsIgnoreCase("OK")) {
                    // A missing user or profile object makes this chain throw. getLong throws when
                    // "id" is absent. Both land in the catch below and show the connection error.
                    JSONObject profileObject = loginObject.optJSONObject("user").optJSONObject("profile");
                    prefLoader.setToken(loginObject.optString("token"));
                    prefLoader.setId(profileObject.getLong("id"));
                    // The login and password are stored as typed, while the last-login copies
                    // below are trimmed.
                    prefLoader.setLogin(etEmail.getText().toString());
                    prefLoader.setPassword(etPassword.getText().toString());
                    prefLoader.setLastLogin(etEmail.getText().toString().trim());
                    prefLoader.setLastPassword(etPassword.getText().toString().trim());
                    prefLoader.setName(etName.getText().toString());
                    prefLoader.setEmail(etEmail.getText().toString());
                    // The sex is stored only when the user picked position 0 or 1.
                    if (prefLoader.isGenderSet()) {
                        prefLoader.setMale(VolunteerApp.intToBool(spinnerSex.getSelectedItemPosition()));
                    }
                    prefLoader.setProfileId(profileObject.optString("id"));
                    try {
                        // Re-parses the birth-date label. An empty label throws ParseException,
                        // which is printed, and prefLoader keeps whatever date it held.
                        prefLoader.setDateOfBirth(prefLoader.sdfHyphen.parse(tvDateOfBirth.getText().toString()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // The upload uses the token stored just above. PhotoListener does nothing with
                    // the outcome, so leaving does not wait for it.
                    if (tmpIcon != null) {
                        try {
                             new PostImageTask(mContext, new PhotoListener(),
                                 tmpIcon, false).execute(
                                     mContext.getString(R.string.server_name)
                                     + String.format(mContext.getString(R.string.request_load_photo),
                                         prefLoader.getToken()));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // isExit must be set before onBackPressed so the result carries exit=true.
                    isExit = true;
                    onBackPressed();
                } else {
                    Toast.makeText(mContext, loginObject.optString("error_text"), Toast.LENGTH_LONG).show();
                }

            } catch (Exception ex) {
                Toast.makeText(mContext, mContext.getString(R.string.error_connection), Toast.LENGTH_LONG).show();
                ex.printStackTrace();
            }
            // sendLocation runs after every response: success, server error or parse failure.
            sendLocation();
        }
    };

    /**
     * Always returns RESULT_OK; a caller tells a completed registration from a plain back press by
     * the "exit" extra.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("exit", isExit);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    /**
     * REGISTER_START reads the field values at the moment the message is handled, not when the
     * done label was tapped.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

                case REGISTER_START:
                    Integer isMale = null;
                    if (prefLoader.isGenderSet()) {
                        // When the gender is set, isMale is the spinner position (0 or 1);
                        // otherwise it stays null.
                        isMale = spinnerSex.getSelectedItemPosition();

                    }
                    baseRequests.registration(etPassword.getText().toString().trim(),
                        etName.getText().toString().trim(),
                            tvDateOfBirth.getText().toString(),
                            isMale, etEmail.getText().toString().trim(), null,
                                registrationListener);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Upload callback required by PostImageTask; it takes no action when the upload finishes.
     */
    public class PhotoListener implements PostImageTask.OnRequestObtainedListener {
        @Override
        public void onRequestObtained() {
        }
    }
}
