/*
 * Shows the user agreement and turns the two buttons into the activity result for the caller. Each
 * button sets its result and finishes at once.
 */
package org.obrebex.obrebex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Shows the user agreement. Accept returns RESULT_OK; decline or back returns RESULT_CANCELED. No
 * extras either way.
 */
public class UserAgreementActivity extends Activity implements View.OnClickListener {

	Button buttonAccept;
	Button buttonDecline;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_agreement);

		buttonAccept = (Button) findViewById(R.id.buttonAccept);
		buttonDecline = (Button) findViewById(R.id.buttonDecline);
		buttonAccept.setOnClickListener(this);
		buttonDecline.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonAccept:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.buttonDecline:
			// Setting RESULT_CANCELED explicitly makes decline give the same result as back.
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
	}
}
