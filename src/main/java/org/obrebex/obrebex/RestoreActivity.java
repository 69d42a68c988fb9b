/*
 * Sends a password-restore request for the entered email and reports the server's answer with
 * toasts. The restore button sends only when the trimmed email is non-empty; otherwise it shows an
 * empty-fields toast and does nothing else. The response is parsed as JSON. An "OK" error_code
 * shows the confirmation and any other code shows the server's error_text; both then close the
 * screen. A response that cannot be parsed shows the connection error and keeps the screen open.
 */
package org.obrebex.obrebex;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.obrebex.obrebex.tasks.RequestTask;

public class RestoreActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = RestoreActivity.class.getSimpleName();

    EditText etEmail;
    /**
     * Looked up as an ImageButton here, so the layout's left title-bar view must be an
     * ImageButton.
     */
    ImageButton buttonBack;
    Button buttonRestore;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_password);

        Log.e(TAG, getClass().getSimpleName() + " oncreate");

        initUi();
        initGlobal();
    }

    private void initUi() {
        ((TextView) findViewById(R.id.tvTitleBarTitle)).setText(getString(R.string.restore));
        buttonBack = (ImageButton) findViewById(R.id.buttonTitleBarLeft);
        buttonRestore = (Button) findViewById(R.id.buttonRestore);
        etEmail = (EditText) findViewById(R.id.etEmail);
    }

    private void initGlobal() {
        buttonRestore.setOnClickListener(this);
        buttonBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonRestore:
                // Whitespace-only input counts as empty; the trimmed email is what is sent.
                if (etEmail.getText().toString().trim().length() > 0) {
                    baseRequests.restorePassword(etEmail.getText().toString().trim(),
                            new RequestTask.OnRequestObtainedListener() {

                                @Override
                                public void onRequestObtained(String str) {

                                    // The raw response is logged before parsing, at error level.
                                    try {
                                        Log.e(TAG, str);
                                        JSONObject loginObject = new JSONObject(str);
                                        // The server code is compared with "OK", ignoring case; a
                                        // missing error_code yields an empty string and takes the
                                        // error branch.
                                        if (loginObject.optString("error_code").equalsIgnoreCase("OK")) {
                                            Toast.makeText(context, getString(R.string.message_restore_password),
                                                    Toast.LENGTH_LONG).show();
                                            onBackPressed();
                                        } else {
                                            Toast.makeText(context, loginObject.optString("error_text"),
                                                    Toast.LENGTH_LONG).show();
                                            // The screen closes even on a server-reported error,
                                            // so the user must reopen it to retry.
                                            onBackPressed();
                                        }

                                    } catch (Exception ex) {
                                        // Reached when the response is not valid JSON; the screen
                                        // stays open so the user can try again.
                                        Toast.makeText(context, context.getString(R.string.error_connection),
                                                Toast.LENGTH_LONG).show();
                                        ex.printStackTrace();
                                    }
                                }
                            });
                } else {
                    Toast.makeText(context, R.string.error_empty_fields,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.buttonTitleBarLeft:
                onBackPressed();
                break;
            default:
                break;
        }

    }
}
