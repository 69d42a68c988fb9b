/*
 * Gate screen that starts SplashscreenActivity and finishes as soon as Google Play services report
 * SUCCESS. Otherwise it shows the Play services error dialog once and reveals a button that runs
 * the check again. A flag stops a second dialog while one is being resolved; it is cleared when
 * the dialog is dismissed and carried across recreation through the saved state. onActivityResult
 * checks again when the dialog's resolution flow returns.
 */
package org.obrebex.obrebex;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.obrebex.obrebex.app.PreferencesLoader;

public class CheckServicesActivity extends FragmentActivity implements View.OnClickListener
{
	private final static String TAG = CheckServicesActivity.class.getSimpleName();
	private static final int REQUEST_RESOLVE_ERROR = 1001;
	private static final String DIALOG_ERROR = "dialog_error";
	private static final String STATE_RESOLVING_ERROR = "resolving_error";
	/**
	 * Static as well as saved in the instance state, so its value is shared by every instance in
	 * the process.
	 */
	private static boolean mResolvingError = false;
	private int responseGoogleServices;
	PreferencesLoader prefLoader;
	private static Context context;
	Button buttonCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_services);
		context = this;
		prefLoader = PreferencesLoader.setInstance(context);
		Log.e(TAG, getClass().getSimpleName() + " oncreate");

		buttonCheck = (Button) findViewById(R.id.buttonCheck);
		buttonCheck.setOnClickListener(this);

		// After recreation with a dialog already in progress, the restored flag keeps a second
		// dialog from opening.
		mResolvingError = savedInstanceState != null && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);
		responseGoogleServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if(responseGoogleServices == ConnectionResult.SUCCESS)
		{
			Intent intent = new Intent(context, SplashscreenActivity.class);
			context.startActivity(intent);			
			finish();
		} else
			if (!mResolvingError)
			{
				showErrorDialog(responseGoogleServices);
				mResolvingError = true;
				buttonCheck.setVisibility(View.VISIBLE);
			}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
	}

	private void showErrorDialog(int errorCode)
	{
		ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
		Bundle args = new Bundle();
		args.putInt(DIALOG_ERROR, errorCode);
		dialogFragment.setArguments(args);
		dialogFragment.show(getSupportFragmentManager(), "errordialog");
	}

	/**
	 * Called from ErrorDialogFragment when the dialog is dismissed.
	 */
	public void onDialogDismissed()
	{
		mResolvingError = false;
	}

	/**
	 * A fragment to display an error dialog
	 */
	public static class ErrorDialogFragment extends DialogFragment
	{

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// Get the error code and retrieve the appropriate dialog
			int errorCode = this.getArguments().getInt(DIALOG_ERROR);
			// REQUEST_RESOLVE_ERROR is the request code of the resolution activity the dialog may
			// start; its result arrives in onActivityResult.
			return GooglePlayServicesUtil.getErrorDialog(errorCode, this.getActivity(), REQUEST_RESOLVE_ERROR);
		}

		@Override
		public void onDismiss(DialogInterface dialog)
		{
			super.onDismiss(dialog);
			// A dismissal that comes from rotating arrives after the fragment is detached.
			if (getActivity() != null)
				((CheckServicesActivity) getActivity()).onDialogDismissed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// Any request code triggers the check; on failure nothing else happens and the button
		// remains for another try.
		responseGoogleServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if(responseGoogleServices == ConnectionResult.SUCCESS)
		{
			Intent intent = new Intent(context, SplashscreenActivity.class);
			context.startActivity(intent);		
			finish();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.buttonCheck:
			responseGoogleServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (responseGoogleServices == ConnectionResult.SUCCESS)
			{
				Intent intent = new Intent(context, SplashscreenActivity.class);
				context.startActivity(intent);
				finish();
			} else
			{
				// Each failed press shows the dialog again, whatever the current flag holds.
				showErrorDialog(responseGoogleServices);
				mResolvingError = true;
			}
			break;

		default:
			break;
		}
	}
}
