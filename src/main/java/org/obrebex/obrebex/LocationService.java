/*
 * Background worker that forwards a fused location update to the server. onHandleIntent runs for
 * each delivered intent, reads the Location extra, and sends latitude and longitude through
 * BaseRequests. resultListener only logs whether the server answered OK or sent error text.
 */
package org.obrebex.obrebex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import org.json.JSONObject;
import org.obrebex.obrebex.tasks.BaseRequests;
import org.obrebex.obrebex.tasks.RequestTask;

public class LocationService extends IntentService {
    
    private String TAG = getClass().getSimpleName();
    
	BaseRequests baseRequests;
	Context context;

	public LocationService() {
		super( "Fused Location");
	}

	public LocationService( String name) {
		super( "Fused Location");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		context = getApplicationContext();
		baseRequests = new BaseRequests(context);
		// Intents without this extra are ignored and send nothing.
		Location location = intent.getParcelableExtra("com.google.android.location.LOCATION");
		if (location != null){
			// Coordinates are narrowed to float, which keeps about seven significant digits.
			baseRequests.updateUserPlace((float)location.getLatitude(), (float)location.getLongitude(), resultListener);
			Log.e( TAG, String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude()));
		}	

	}


	
	/**
	 * Response handling only logs; malformed JSON is caught and its stack trace logged.
	 */
	private RequestTask.OnRequestObtainedListener resultListener = new RequestTask.OnRequestObtainedListener() {

        @Override
        public void onRequestObtained(String result) {
            Log.e( TAG, result);
            try {
                JSONObject responseObj = new JSONObject(result);
                if (responseObj.optString("error_code").equalsIgnoreCase("OK")) {
                   
                    Log.e( TAG, "OK");
                    
                }else {
                    Log.e( TAG, responseObj.optString("error_text") + "");

                }

            } catch (Exception ex) {
                Log.e( TAG, Log.getStackTraceString(ex));
            }
        }
    };
}
