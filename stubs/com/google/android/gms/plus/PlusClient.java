// Stand-in for Google+'s PlusClient: signs in with "the account signed in on this device", which a test or run sets with setSignedInAccount (none by default); without one, connect() fails with a ConnectionResult that has no resolution.
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;

public class PlusClient implements GooglePlayServicesClient {

	private static volatile DeviceAccount signedInAccount;

	private final ConnectionCallbacks connectionCallbacks;
	private final OnConnectionFailedListener connectionFailedListener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private boolean connecting;
	private DeviceAccount connectedAccount;

	PlusClient(ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
		this.connectionCallbacks = connectionCallbacks;
		this.connectionFailedListener = connectionFailedListener;
	}

	/** Test/run hook: the Google account signed in on this device. gender: Person.Gender.MALE (0), FEMALE (1), OTHER (2). */
	public static void setSignedInAccount(String id, String givenName, String birthday, int gender, String email) {
		signedInAccount = new DeviceAccount(id, givenName, birthday, gender, email);
	}

	/** Test/run hook: no account is signed in on this device (the default). */
	public static void clearSignedInAccount() {
		signedInAccount = null;
	}

	/**
	 * Connects asynchronously on the main looper: onConnected(null) with the device's account, or
	 * onConnectionFailed(SIGN_IN_REQUIRED, no resolution) without one. Does nothing while
	 * connecting or connected.
	 */
	public void connect() {
		if (connecting || connectedAccount != null) {
			return;
		}
		connecting = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!connecting) {
					return;
				}
				connecting = false;
				DeviceAccount account = signedInAccount;
				if (account != null) {
					connectedAccount = account;
					if (connectionCallbacks != null) {
						connectionCallbacks.onConnected(null);
					}
				} else if (connectionFailedListener != null) {
					// Google Play services gives SIGN_IN_REQUIRED with a resolution that starts
					// the sign-in; here the resolution is null, so there is nothing to start.
					connectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null));
				}
			}
		});
	}

	/** Disconnects at once, without an onDisconnected call. */
	public void disconnect() {
		connecting = false;
		connectedAccount = null;
	}

	public boolean isConnected() {
		return connectedAccount != null;
	}

	/** The connected account's profile; null while not connected. */
	public Person getCurrentPerson() {
		return connectedAccount;
	}

	/** The connected account's e-mail address; null while not connected. */
	public String getAccountName() {
		return connectedAccount != null ? connectedAccount.email : null;
	}

	/** The device keeps its account; nothing to clear in this stand-in. */
	public void clearDefaultAccount() {
	}

	public static class Builder {
		private final ConnectionCallbacks connectionCallbacks;
		private final OnConnectionFailedListener connectionFailedListener;

		public Builder(Context context, ConnectionCallbacks connectionCallbacks,
				OnConnectionFailedListener connectionFailedListener) {
			// The context is not kept; the real builder binds to Google Play services with it.
			this.connectionCallbacks = connectionCallbacks;
			this.connectionFailedListener = connectionFailedListener;
		}

		public PlusClient build() {
			return new PlusClient(connectionCallbacks, connectionFailedListener);
		}
	}

	private static final class DeviceAccount implements Person, Person.Name {
		final String id;
		final String givenName;
		final String birthday;
		final int gender;
		final String email;

		DeviceAccount(String id, String givenName, String birthday, int gender, String email) {
			this.id = id;
			this.givenName = givenName;
			this.birthday = birthday;
			this.gender = gender;
			this.email = email;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public Name getName() {
			return this;
		}

		@Override
		public String getGivenName() {
			return givenName;
		}

		@Override
		public String getBirthday() {
			return birthday;
		}

		@Override
		public int getGender() {
			return gender;
		}
	}
}
